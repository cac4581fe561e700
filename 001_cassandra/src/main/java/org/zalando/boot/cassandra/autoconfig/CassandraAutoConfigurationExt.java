/*
 * Extends Spring Boot's Cassandra auto-configuration so contact points can be read from etcd
 * before the Cluster is built. When an etcd key name is configured, cluster() reads the children
 * of that key, joins their values with commas into the contact-points property, and then lets the
 * parent build the Cluster from the updated properties. The configuration applies only when no
 * other Cluster bean exists. The etcd client is optional for injection, but a configured key name
 * needs it.
 */
package org.zalando.boot.cassandra.autoconfig;

import com.datastax.driver.core.Cluster;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.cassandra.CassandraAutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.util.StringUtils;
import org.zalando.boot.etcd.EtcdClient;
import org.zalando.boot.etcd.EtcdException;
import org.zalando.boot.etcd.EtcdNode;
import org.zalando.boot.etcd.EtcdResponse;

@Configuration
@ConditionalOnMissingBean(Cluster.class)
@EnableConfigurationProperties(CassandraPropertiesExt.class)
public class CassandraAutoConfigurationExt extends CassandraAutoConfiguration
{
    private CassandraPropertiesExt properties;

    @Autowired(required = false)
    private EtcdClient             etcdClient;

    public CassandraAutoConfigurationExt(CassandraPropertiesExt properties)
    {
        super(properties);
        this.properties = properties;
    }

    private static List<String> resolveContactPoints(final EtcdClient etcdClient, final String keyName)
            throws EtcdException
    {
        final List<String> contactPoints = new ArrayList<>();
        // Only the child nodes returned under the key node are read, contributing one value each,
        // in the order the response lists them.
        EtcdResponse response = etcdClient.get(keyName, true);
        for (EtcdNode node : response.getNode().getNodes())
        {
            contactPoints.add(node.getValue());
        }
        return contactPoints;
    }

    @Override
    @Bean
    public Cluster cluster()
    {
        if (StringUtils.hasText(this.properties.getEtcdKeyName()))
        {
            try
            {
                String contactPoints = StringUtils.collectionToCommaDelimitedString(
                        resolveContactPoints(this.etcdClient, this.properties.getEtcdKeyName()));
                // Overwrites any configured contact points and has to happen before
                // super.cluster() reads them; children valued a and b give "a,b".
                this.properties.setContactPoints(contactPoints);
            }
            catch (EtcdException e)
            {
                // Wraps the checked etcd failure so creating the Cluster bean fails rather than
                // going on with the configured contact points.
                throw new RuntimeException("Failed to retrieve contact points from etcd.", e);
            }
        }
        return super.cluster();
    }

}
