/*
 * Opens a Cassandra Session from a Cluster as a Spring factory bean and closes it when the
 * container destroys the bean. The cluster, and optionally a keyspace, must be set before
 * createInstance runs.
 */
package org.zalando.boot.cassandra;

import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.Session;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public class CassandraSessionFactoryBean extends AbstractFactoryBean<Session>
{
    private Cluster cluster;
    private String  keyspace;

    public CassandraSessionFactoryBean()
    {
    }

    public CassandraSessionFactoryBean(Cluster cluster)
    {
        this.cluster = cluster;
    }

    @Override
    protected Session createInstance() throws Exception
    {
        Assert.notNull(this.cluster);
        // hasText rejects null, empty and whitespace-only names, so a keyspace of " " falls back
        // to the unbound connect().
        if (StringUtils.hasText(this.keyspace))
        {
            return this.cluster.connect(this.keyspace);
        }
        else
        {
            return this.cluster.connect();
        }
    }

    @Override
    protected void destroyInstance(Session instance) throws Exception
    {
        // Releases the session when the owning context shuts down.
        instance.close();
    }

    public Class<?> getObjectType()
    {
        return Session.class;
    }

    public Cluster getCluster()
    {
        return cluster;
    }

    public String getKeyspace()
    {
        return keyspace;
    }

    public void setCluster(Cluster cluster)
    {
        this.cluster = cluster;
    }

    public void setKeyspace(String keyspace)
    {
        this.keyspace = keyspace;
    }

}
