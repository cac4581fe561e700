/*
 * Builds a single DataStax MappingManager for a Spring context from a Session and an optional
 * protocol version, using Spring's AbstractFactoryBean lifecycle. The session and version come
 * from a constructor or the setters and must be in place before the container calls
 * createInstance, where a null check on the version picks which MappingManager constructor runs.
 */
package org.zalando.boot.cassandra;

import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.Session;
import com.datastax.driver.mapping.MappingManager;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.Assert;

public class CassandraMappingManagerFactoryBean extends AbstractFactoryBean<MappingManager>
{
    private Session          session;
    private ProtocolVersion  protocolVersion;

    public CassandraMappingManagerFactoryBean()
    {
    }

    public CassandraMappingManagerFactoryBean(Session session)
    {
        this(session, null);
    }

    public CassandraMappingManagerFactoryBean(Session session, ProtocolVersion protocolVersion)
    {
        this.session = session;
        this.protocolVersion = protocolVersion;
    }

    @Override
    protected MappingManager createInstance() throws Exception
    {
        // Fails with an IllegalArgumentException when no session was set, so the manager is never
        // built without one.
        Assert.notNull(this.session);
        // A bean built with new CassandraMappingManagerFactoryBean(session) leaves the version
        // null and takes this branch, so the driver's one-argument constructor is used.
        if (null == this.protocolVersion)
        {
            return new MappingManager(this.session);
        }
        else
        {
            return new MappingManager(this.session, this.protocolVersion);
        }
    }

    @Override
    protected void destroyInstance(MappingManager instance) throws Exception
    {
    }

    public Class<?> getObjectType()
    {
        return MappingManager.class;
    }

    public Session getSession()
    {
        return session;
    }

    public ProtocolVersion getProtocolVersion()
    {
        return protocolVersion;
    }

    public void setSession(Session session)
    {
        this.session = session;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion)
    {
        this.protocolVersion = protocolVersion;
    }

}
