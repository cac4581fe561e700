/*
 * Supplies a Session and a MappingManager once a Cluster bean exists and no Session bean has been
 * defined. The session bean is a CassandraSessionFactoryBean, so Spring exposes the Session it
 * creates, and mappingManager receives that Session as its parameter. The keyspace comes from the
 * extended Cassandra properties.
 */
package org.zalando.boot.cassandra.autoconfig;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;
import com.datastax.driver.mapping.MappingManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.zalando.boot.cassandra.CassandraSessionFactoryBean;

@Configuration
@ConditionalOnBean(Cluster.class)
@ConditionalOnMissingBean(Session.class)
@EnableConfigurationProperties(CassandraPropertiesExt.class)
public class CassandraSessionAutoConfiguration
{
    @Autowired
    private CassandraPropertiesExt properties;

    @Autowired
    private Cluster                cluster;

    @Bean
    public CassandraSessionFactoryBean session()
    {
        CassandraSessionFactoryBean factory = new CassandraSessionFactoryBean();
        factory.setCluster(this.cluster);
        // Leaving the keyspace unset lets the factory bean connect without binding to a keyspace.
        if (StringUtils.hasText(this.properties.getKeyspaceName()))
        {
            factory.setKeyspace(this.properties.getKeyspaceName());
        }
        return factory;
    }

    @Bean
    @ConditionalOnClass(MappingManager.class)
    public MappingManager mappingManager(Session session)
    {
        return new MappingManager(session);
    }

}
