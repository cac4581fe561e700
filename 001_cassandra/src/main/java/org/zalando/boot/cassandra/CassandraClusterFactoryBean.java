/*
 * Builds a DataStax driver Cluster inside a Spring container from plain bean properties, so the
 * cluster can be set up through setters and have its lifecycle managed by the container. The
 * setters only store values. When AbstractFactoryBean asks for the object, createInstance reads
 * every field in one pass and passes to Cluster.Builder only the values that were set or changed
 * from their defaults, so the driver's own defaults cover the rest. When the container discards
 * the bean, destroyInstance closes the Cluster it built. Setter calls made after the Cluster is
 * built do not change it.
 */
package org.zalando.boot.cassandra;

import com.datastax.driver.core.AuthProvider;
import com.datastax.driver.core.Cluster;
import com.datastax.driver.core.NettyOptions;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SSLOptions;
import com.datastax.driver.core.SocketOptions;
import com.datastax.driver.core.TimestampGenerator;
import com.datastax.driver.core.policies.AddressTranslater;
import com.datastax.driver.core.policies.LoadBalancingPolicy;
import com.datastax.driver.core.policies.ReconnectionPolicy;
import com.datastax.driver.core.policies.RetryPolicy;
import com.datastax.driver.core.policies.SpeculativeExecutionPolicy;

import org.springframework.beans.factory.config.AbstractFactoryBean;
import org.springframework.util.StringUtils;

/**
 * Most fields start as null and mean "use the driver default". Only contactPoints, port and the
 * three boolean flags carry values of their own here.
 */
public class CassandraClusterFactoryBean extends AbstractFactoryBean<Cluster> {

    private String clusterName;

    /**
     * A comma-separated list of hosts, split by commaDelimitedListToStringArray. The split does
     * not trim, so a space after a comma stays at the start of the next host name.
     */
    private String contactPoints = "localhost";
    /**
     * One port shared by every contact point. Hosts listening on different ports cannot be mixed
     * in one list.
     */
    private int port = ProtocolOptions.DEFAULT_PORT;
    /**
     * Null leaves the protocol version to the driver.
     */
    private ProtocolVersion protocolVersion;

    private ProtocolOptions.Compression compression;

    private LoadBalancingPolicy loadBalancingPolicy;
    private ReconnectionPolicy reconnectionPolicy;
    private SpeculativeExecutionPolicy speculativeExecutionPolicy;
    private RetryPolicy retryPolicy;

    private AddressTranslater addressTranslator;

    private QueryOptions queryOptions;
    private PoolingOptions poolingOptions;
    private SocketOptions socketOptions;
    private NettyOptions nettyOptions;

    private TimestampGenerator timestampGenerator;

    /**
     * An AuthProvider takes precedence: when it is set, username and password are ignored.
     */
    private AuthProvider authProvider;
    /**
     * Credentials are used only when username is non-null and no authProvider is set. The password
     * is passed through even if it is null.
     */
    private String username;
    private String password;

    /**
     * Defaults to true. Only a false value changes the builder, through withoutMetrics.
     */
    private boolean metricsEnabled = true;
    /**
     * Defaults to true. Only a false value changes the builder, through withoutJMXReporting.
     */
    private boolean jmxEnabled = true;

    /**
     * When false, sslOptions is never read, even if it is set.
     */
    private boolean sslEnabled = false;
    /**
     * Null with SSL enabled selects the driver's default SSL setup through withSSL() without
     * arguments.
     */
    private SSLOptions sslOptions;

    @Override
    protected Cluster createInstance() throws Exception {
        // Each call starts from a fresh builder, so nothing carries over from an earlier build.
        Cluster.Builder clusterBuilder = Cluster.builder();
        if (clusterName != null) {
            clusterBuilder.withClusterName(clusterName);
        }

        // Rejects null, empty and whitespace-only values. For example, "  " fails here before any
        // host reaches the builder.
        if (!StringUtils.hasText(contactPoints)) {
            throw new IllegalArgumentException("contactPoints need to be set");
        }
        // For example, "h1,h2" becomes ["h1","h2"], and both hosts use the same port.
        clusterBuilder.addContactPoints(StringUtils.commaDelimitedListToStringArray(contactPoints))
            .withPort(port);

        if (protocolVersion != null) {
            clusterBuilder.withProtocolVersion(protocolVersion);
        }

        if (compression != null) {
            clusterBuilder.withCompression(compression);
        }

        if (timestampGenerator != null) {
            clusterBuilder.withTimestampGenerator(timestampGenerator);
        }

        if (loadBalancingPolicy != null) {
            clusterBuilder.withLoadBalancingPolicy(loadBalancingPolicy);
        }

        if (reconnectionPolicy != null) {
            clusterBuilder.withReconnectionPolicy(reconnectionPolicy);
        }

        if (retryPolicy != null) {
            clusterBuilder.withRetryPolicy(retryPolicy);
        }

        if (speculativeExecutionPolicy != null) {
            clusterBuilder.withSpeculativeExecutionPolicy(speculativeExecutionPolicy);
        }

        if (addressTranslator != null) {
            clusterBuilder.withAddressTranslater(addressTranslator);
        }

        if (queryOptions != null) {
            clusterBuilder.withQueryOptions(queryOptions);
        }

        if (poolingOptions != null) {
            clusterBuilder.withPoolingOptions(poolingOptions);
        }

        if (nettyOptions != null) {
            clusterBuilder.withNettyOptions(nettyOptions);
        }

        if (socketOptions != null) {
            clusterBuilder.withSocketOptions(socketOptions);
        }

        // The else-if makes the two auth styles exclusive: the provider wins, and plain
        // credentials are only the fallback.
        if (authProvider != null) {
            clusterBuilder.withAuthProvider(authProvider);
        } else if (username != null) {
            clusterBuilder.withCredentials(username, password);
        }

        // SSL applies only when the flag is true. The options object just picks between the
        // default setup and a custom one.
        if (sslEnabled) {
            if (sslOptions == null) {
                clusterBuilder.withSSL();
            } else {
                clusterBuilder.withSSL(sslOptions);
            }
        }

        // These flags are stored as "enabled", so a builder call is made only to turn reporting
        // off.
        if (!metricsEnabled) {
            clusterBuilder.withoutMetrics();
        }
        if (!jmxEnabled) {
            clusterBuilder.withoutJMXReporting();
        }

        // Every field has been applied at this point, so the returned Cluster reflects the bean's
        // state at creation time.
        return clusterBuilder.build();
    }

    @Override
    protected void destroyInstance(Cluster instance) throws Exception {
        // The container calls this on shutdown so the Cluster's resources are released along with
        // the bean.
        instance.close();
    }

    @Override
    public Class<?> getObjectType() {
        return Cluster.class;
    }

    public String getClusterName() {
        return clusterName;
    }

    public String getContactPoints() {
        return contactPoints;
    }

    public int getPort() {
        return port;
    }

    public ProtocolVersion getProtocolVersion() {
        return protocolVersion;
    }

    public ProtocolOptions.Compression getCompression() {
        return compression;
    }

    public LoadBalancingPolicy getLoadBalancingPolicy() {
        return loadBalancingPolicy;
    }

    public ReconnectionPolicy getReconnectionPolicy() {
        return reconnectionPolicy;
    }

    public SpeculativeExecutionPolicy getSpeculativeExecutionPolicy() {
        return speculativeExecutionPolicy;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public AddressTranslater getAddressTranslator() {
        return addressTranslator;
    }

    public QueryOptions getQueryOptions() {
        return queryOptions;
    }

    public PoolingOptions getPoolingOptions() {
        return poolingOptions;
    }

    public SocketOptions getSocketOptions() {
        return socketOptions;
    }

    public NettyOptions getNettyOptions() {
        return nettyOptions;
    }

    public TimestampGenerator getTimestampGenerator() {
        return timestampGenerator;
    }

    public AuthProvider getAuthProvider() {
        return authProvider;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isMetricsEnabled() {
        return metricsEnabled;
    }

    public boolean isJmxEnabled() {
        return jmxEnabled;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public SSLOptions getSslOptions() {
        return sslOptions;
    }

    /**
     * The setters do no validation. All checks, such as the blank contactPoints check, happen in
     * createInstance.
     */
    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public void setContactPoints(String contactPoints) {
        this.contactPoints = contactPoints;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setProtocolVersion(ProtocolVersion protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public void setCompression(ProtocolOptions.Compression compression) {
        this.compression = compression;
    }

    public void setLoadBalancingPolicy(LoadBalancingPolicy loadBalancingPolicy) {
        this.loadBalancingPolicy = loadBalancingPolicy;
    }

    public void setReconnectionPolicy(
        ReconnectionPolicy reconnectionPolicy) {
        this.reconnectionPolicy = reconnectionPolicy;
    }

    public void setSpeculativeExecutionPolicy(
        SpeculativeExecutionPolicy speculativeExecutionPolicy) {
        this.speculativeExecutionPolicy = speculativeExecutionPolicy;
    }

    public void setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
    }

    public void setAddressTranslator(AddressTranslater addressTranslator) {
        this.addressTranslator = addressTranslator;
    }

    public void setQueryOptions(QueryOptions queryOptions) {
        this.queryOptions = queryOptions;
    }

    public void setPoolingOptions(PoolingOptions poolingOptions) {
        this.poolingOptions = poolingOptions;
    }

    public void setSocketOptions(SocketOptions socketOptions) {
        this.socketOptions = socketOptions;
    }

    public void setNettyOptions(NettyOptions nettyOptions) {
        this.nettyOptions = nettyOptions;
    }

    public void setTimestampGenerator(TimestampGenerator timestampGenerator) {
        this.timestampGenerator = timestampGenerator;
    }

    public void setAuthProvider(AuthProvider authProvider) {
        this.authProvider = authProvider;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setMetricsEnabled(boolean metricsEnabled) {
        this.metricsEnabled = metricsEnabled;
    }

    public void setJmxEnabled(boolean jmxEnabled) {
        this.jmxEnabled = jmxEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public void setSslOptions(SSLOptions sslOptions) {
        this.sslOptions = sslOptions;
    }

}
