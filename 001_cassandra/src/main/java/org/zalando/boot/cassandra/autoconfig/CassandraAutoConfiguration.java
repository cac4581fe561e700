/*
 * Spring Boot auto-configuration that turns CassandraProperties into three linked beans: a cluster
 * factory, a session factory built on the resulting Cluster, and a mapping manager factory built
 * on the resulting Session, each wired through injected parameters. Contact points come either
 * straight from the properties or, when an etcd key name is set, from the values of that etcd
 * node's children. Those resolved values are also written back into the properties. Settings for
 * policies, generators, auth and SSL are strings of the form "class,arg1,arg2", turned into
 * objects by instantiate. The whole class is skipped when a Cluster or Session bean already exists
 * or when zalando.cassandra.enabled is false.
 */
package org.zalando.boot.cassandra.autoconfig;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.TimestampGenerator;
import com.datastax.driver.core.policies.AddressTranslater;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.RetryPolicy;
import com.datastax.driver.core.policies.SpeculativeExecutionPolicy;
import com.datastax.driver.mapping.MappingManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.convert.support.DefaultConversionService;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;
import org.zalando.boot.cassandra.CassandraClusterFactoryBean;
import org.zalando.boot.cassandra.CassandraMappingManagerFactoryBean;
import org.zalando.boot.cassandra.CassandraSessionFactoryBean;
import org.zalando.boot.etcd.EtcdClient;
import org.zalando.boot.etcd.EtcdException;
import org.zalando.boot.etcd.EtcdNode;
import org.zalando.boot.etcd.EtcdResponse;

/**
 * This is ordered before Spring Boot's own Cassandra auto-configuration so that its definitions
 * are processed first.
 */
@Configuration
@AutoConfigureBefore(org.springframework.boot.autoconfigure.cassandra.CassandraAutoConfiguration.class)
@EnableConfigurationProperties(CassandraProperties.class)
@ConditionalOnMissingBean({ Cluster.class, Session.class })
@ConditionalOnProperty(prefix = "zalando.cassandra", name = "enabled", matchIfMissing=true)
public class CassandraAutoConfiguration {

    // The properties object is shared by all bean methods. The etcd bean method also changes it,
    // by replacing contactPoints.
    @Autowired
    private CassandraProperties properties;

    private static List<String> resolveContactPoints(EtcdClient etcdClient, String keyName)
            throws EtcdException {
        List<String> contactPoints = new ArrayList<>();
        EtcdResponse response = etcdClient.get(keyName, true);
        for (EtcdNode node : response.getNode().getNodes()) {
            contactPoints.add(node.getValue());
        }
        return contactPoints;
    }

    // Converts the string constructor arguments of instantiate to the parameter types. For
    // example, "1000" becomes an int or a long.
    private ConversionService conversionService = new DefaultConversionService();
    // Used to load the class names given in the properties.
    private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

    // Declared first, under a name of its own, so that the bean below backs off when it applies.
    @Bean
    @ConditionalOnMissingBean(CassandraClusterFactoryBean.class)
    @ConditionalOnProperty(prefix="zalando.cassandra", value="etcd-key-name")
    public CassandraClusterFactoryBean etcdCassandraClusterFactoryBean(EtcdClient etcdClient)
            throws Exception {
        // The joined list is split again by the cluster factory. An empty etcd directory gives "",
        // which makes createInstance throw for missing contactPoints.
        String contactPoints = StringUtils
                .collectionToCommaDelimitedString(resolveContactPoints(etcdClient, properties.getEtcdKeyName()));
        // Writes the resolved hosts back, so that later readers of properties.getContactPoints()
        // see the values from etcd instead of the configured ones.
        properties.setContactPoints(contactPoints);
        return createClusterFactoryBean(contactPoints);
    }

    // Because of matchIfMissing, this bean is also considered when contact-points is unset, and
    // then it uses the properties' default value.
    @Bean
    @ConditionalOnMissingBean(CassandraClusterFactoryBean.class)
    @ConditionalOnProperty(prefix="zalando.cassandra", value="contact-points", matchIfMissing=true)
    public CassandraClusterFactoryBean cassandraClusterFactoryBean() throws Exception {
        return createClusterFactoryBean(properties.getContactPoints());
    }

    // Contact points arrive as an argument rather than being read from properties, so both bean
    // methods can share the rest of the copying.
    private CassandraClusterFactoryBean createClusterFactoryBean(String contactPoints)
            throws Exception {
        CassandraClusterFactoryBean bean = new CassandraClusterFactoryBean();

        bean.setClusterName(properties.getClusterName());

        bean.setContactPoints(contactPoints);
        bean.setPort(properties.getPort());
        bean.setProtocolVersion(properties.getProtocolVersion());
        bean.setCompression(properties.getCompression());

        // For example, "a.b.MyPolicy,1000,60000" loads a.b.MyPolicy and calls a two-argument
        // public constructor with 1000 and 60000 converted to its parameter types.
        if (StringUtils.hasText(properties.getLoadBalancingPolicy())) {
            LoadBalancingPolicy policy = instantiate(LoadBalancingPolicy.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getLoadBalancingPolicy()));
            bean.setLoadBalancingPolicy(policy);
        }
        if (StringUtils.hasText(properties.getReconnectionPolicy())) {
            ReconnectionPolicy policy = instantiate(ReconnectionPolicy.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getReconnectionPolicy()));
            bean.setReconnectionPolicy(policy);
        }
        if (StringUtils.hasText(properties.getSpeculativeExecutionPolicy())) {
            SpeculativeExecutionPolicy policy = instantiate(SpeculativeExecutionPolicy.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getSpeculativeExecutionPolicy()));
            bean.setSpeculativeExecutionPolicy(policy);
        }
        if (StringUtils.hasText(properties.getRetryPolicy())) {
            RetryPolicy policy = instantiate(RetryPolicy.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getRetryPolicy()));
            bean.setRetryPolicy(policy);
        }
        if (StringUtils.hasText(properties.getAddressTranslator())) {
            AddressTranslater translator = instantiate(AddressTranslater.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getAddressTranslator()));
            bean.setAddressTranslator(translator);
        }

        // Option objects are bound directly by the properties and are passed through without
        // conversion.
        if (properties.getQueryOptions() != null) {
            bean.setQueryOptions(properties.getQueryOptions());
        }

        if (properties.getPoolingOptions() != null) {
            bean.setPoolingOptions(properties.getPoolingOptions());
        }

        if (properties.getSocketOptions() != null) {
            bean.setSocketOptions(properties.getSocketOptions());
        }

        if (properties.getNettyOptions() != null) {
            bean.setNettyOptions(properties.getNettyOptions());
        }

        if (StringUtils.hasText(properties.getTimestampGenerator())) {
            TimestampGenerator generator = instantiate(TimestampGenerator.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getTimestampGenerator()));
            bean.setTimestampGenerator(generator);
        }

        if (StringUtils.hasText(properties.getAuthProvider())) {
            AuthProvider provider = instantiate(AuthProvider.class,
                    StringUtils.commaDelimitedListToStringArray(properties.getAuthProvider()));
            bean.setAuthProvider(provider);
        }
        // These are copied even when null. The factory only uses them when username is non-null
        // and no AuthProvider is set.
        bean.setUsername(properties.getUsername());
        bean.setPassword(properties.getPassword());

        bean.setMetricsEnabled(properties.isMetricsEnabled());
        bean.setJmxEnabled(properties.isJmxEnabled());

        if (properties.isSslEnabled()) {
            // The flag is set only when it is true, so the factory otherwise keeps its own default
            // of false. sslOptions is parsed only inside this branch.
            bean.setSslEnabled(properties.isSslEnabled());
            if (StringUtils.hasText(properties.getSslOptions())) {
                SSLOptions options = instantiate(SSLOptions.class,
                        StringUtils.commaDelimitedListToStringArray(properties.getSslOptions()));
                bean.setSslOptions(options);
            }
        }

        return bean;
    }

    @SuppressWarnings("unchecked")
    private <T> T instantiate(Class<T> type, String[] nameAndParams) throws ReflectiveOperationException {
        Class<?> clazz = beanClassLoader.loadClass(nameAndParams[0]);
        Field singleton = null;
        try {
            // getField finds only public fields, including inherited ones. A missing field just
            // means the code falls through to constructor selection.
            singleton = clazz.getField("INSTANCE");
        } catch (NoSuchFieldException e) {
        }
        if (singleton != null) {
            // Reading with a null target requires the field to be static.
            return (T) singleton.get(null);
        }

        Constructor<?> constructor = null;
        // For example, ["X","1","2"] gives two parameters. A bare class name gives zero parameters
        // and selects the no-arg constructor.
        int paramCount = nameAndParams.length - 1;
        Object[] paramValues = new Object[paramCount];
        for (Constructor<?> c : clazz.getConstructors()) {
            if (c.getParameterCount() != paramCount) continue;
            constructor = c;
            Parameter[] params = c.getParameters();
            for (int i = 0; i < paramCount; i++) {
                // Values are converted by position against the declared parameter types of the
                // chosen constructor.
                paramValues[i] = conversionService.convert(nameAndParams[i + 1], params[i].getType());
            }
            break;
        }

        // If no constructor matched, constructor is still null here, and BeanUtils rejects it with
        // an exception.
        return (T) BeanUtils.instantiateClass(constructor, paramValues);
    }

    @Bean
    @ConditionalOnMissingBean(CassandraSessionFactoryBean.class)
    public CassandraSessionFactoryBean cassandraSessionFactoryBean(Cluster cluster) {
        CassandraSessionFactoryBean bean = new CassandraSessionFactoryBean(cluster);

        if (StringUtils.hasText(properties.getKeyspace())) {
            bean.setKeyspace(properties.getKeyspace());
        }
        return bean;
    }

    @Bean
    @ConditionalOnMissingBean({ MappingManager.class, CassandraMappingManagerFactoryBean.class })
    public CassandraMappingManagerFactoryBean cassandraMappingManagerFactoryBean(Session session) {
        return new CassandraMappingManagerFactoryBean(session);
    }

}
