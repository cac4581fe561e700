/*
 * Starts full Spring Boot contexts with auto-configuration and checks which Cassandra beans they
 * get. The beans are a Cluster, Session and MappingManager built from properties, contact points
 * read from etcd child keys, and no beans at all when the application defines its own Cluster or
 * turns the feature off. Each context is closed by try-with-resources, and the first test checks
 * that closing it also closes the Session and its Cluster. The last test calls the factory beans
 * directly to check that afterPropertiesSet refuses missing input.
 */
package org.zalando.boot.cassandra;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.PlainTextAuthProvider;
import com.datastax.driver.core.Session;
import com.datastax.driver.core.policies.ConstantReconnectionPolicy;
import com.datastax.driver.core.policies.FallthroughRetryPolicy;
import com.datastax.driver.core.policies.Policies;
import com.datastax.driver.mapping.MappingManager;

import java.util.Arrays;

import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;
import org.zalando.boot.etcd.EtcdClient;

/**
 * Runs against the Cassandra stand-in on 127.0.0.1:9042 and etcd on 127.0.0.1:2379 (see README).
 */
public class CassandraAutoConfigurationTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    /**
     * Because this application defines its own Cluster bean, the auto-configuration is expected to
     * add no Cluster and, as backsOffForOwnClusterAndWhenDisabled checks, no Session either.
     */
    @Configuration
    @EnableAutoConfiguration
    static class OwnClusterApplication {
        @Bean
        public Cluster ownCluster() {
            return Cluster.builder().addContactPoint("127.0.0.1").build();
        }
    }

    /**
     * Each string is a name=value pair handed to the builder as a property of the application. The
     * context is refreshed and returned open, so the caller must close it.
     */
    private static ConfigurableApplicationContext run(Class<?> application, String... properties) {
        return new SpringApplicationBuilder(application).properties(properties).run();
    }

    @Test
    public void sessionAndMappingManagerFromSettings() {
        // Declared outside the try block so that the Session can still be inspected after the
        // context has been closed.
        Session session;
        try (ConfigurableApplicationContext context = run(Application.class,
                "zalando.cassandra.contact-points=127.0.0.1", "zalando.cassandra.port=9042",
                "zalando.cassandra.keyspace=sample", "zalando.cassandra.username=user",
                "zalando.cassandra.password=secret",
                "zalando.cassandra.reconnection-policy=com.datastax.driver.core.policies.ConstantReconnectionPolicy,1000",
                "zalando.cassandra.retry-policy=com.datastax.driver.core.policies.FallthroughRetryPolicy")) {
            assertThat(context.getBean(Session.class).getLoggedKeyspace()).isEqualTo("sample");
            assertThat(context.getBean(MappingManager.class).getSession()).isSameAs(context.getBean(Session.class));

            Cluster cluster = context.getBean(Cluster.class);
            // There must be exactly one Cluster bean, the one built from these properties.
            assertThat(context.getBeansOfType(Cluster.class)).hasSize(1);
            assertThat(cluster.getConfiguration().getProtocolOptions().getAuthProvider())
                    .isInstanceOf(PlainTextAuthProvider.class);
            Policies policies = cluster.getConfiguration().getPolicies();
            // The property value is a class name followed by ",1000". The cast holds only if that
            // class was instantiated, and 1000 must arrive as its constant delay in milliseconds.
            assertThat(((ConstantReconnectionPolicy) policies.getReconnectionPolicy()).getConstantDelayMs())
                    .isEqualTo(1000);
            // The retry policy must be the shared INSTANCE, not a newly created object.
            assertThat(policies.getRetryPolicy()).isSameAs(FallthroughRetryPolicy.INSTANCE);
            session = context.getBean(Session.class);
        }
        // These checks run after try-with-resources has closed the context, so they prove that
        // closing the context closes the Session and its Cluster.
        assertThat(session.isClosed()).isTrue();
        assertThat(session.getCluster().isClosed()).isTrue();
    }

    @Test
    public void contactPointsFromEtcd() throws Exception {
        // System.nanoTime gives each run a fresh etcd directory, so putIfAbsent never meets a key
        // left by an earlier run, which would fail with errorCode 105.
        String key = "/cassandra-test-" + System.nanoTime();
        EtcdClient etcdClient = new EtcdClient(new RestTemplate(), Arrays.asList("http://127.0.0.1:2379"));
        // A null ttl keeps the two child keys until they are removed. Their values become the
        // contact points.
        etcdClient.putIfAbsent(key + "/a", "127.0.0.1", null);
        etcdClient.putIfAbsent(key + "/b", "localhost", null);
        try (ConfigurableApplicationContext context = run(Application.class,
                "zalando.etcd.location=http://127.0.0.1:2379", "zalando.cassandra.etcd-key-name=" + key)) {
            assertThat(context.getBean(CassandraClusterFactoryBean.class).getContactPoints().split(","))
                    .containsOnly("127.0.0.1", "localhost");
            // A non-empty host list shows that the Session really connected through those contact
            // points.
            assertThat(context.getBean(Session.class).getCluster().getMetadata().getAllHosts()).isNotEmpty();
        }
    }

    @Test
    public void backsOffForOwnClusterAndWhenDisabled() {
        try (ConfigurableApplicationContext context = run(OwnClusterApplication.class)) {
            // containsOnlyKeys checks bean names, so the only Cluster present must be the
            // application's "ownCluster".
            assertThat(context.getBeansOfType(Cluster.class)).containsOnlyKeys("ownCluster");
            assertThat(context.getBeansOfType(Session.class)).isEmpty();
        }
        try (ConfigurableApplicationContext context = run(Application.class, "zalando.cassandra.enabled=false")) {
            assertThat(context.getBeansOfType(CassandraClusterFactoryBean.class)).isEmpty();
            assertThat(context.getBeansOfType(Session.class)).isEmpty();
        }
    }

    @Test
    public void blankContactPointsAndMissingSessionAreRefused() {
        CassandraClusterFactoryBean factory = new CassandraClusterFactoryBean();
        // A string holding only a space must be refused like an absent value.
        factory.setContactPoints(" ");
        assertThatThrownBy(factory::afterPropertiesSet).isInstanceOf(IllegalArgumentException.class);
        // A mapping manager factory that was given no session must also fail in
        // afterPropertiesSet.
        assertThatThrownBy(new CassandraMappingManagerFactoryBean()::afterPropertiesSet)
                .isInstanceOf(IllegalArgumentException.class);
    }

}
