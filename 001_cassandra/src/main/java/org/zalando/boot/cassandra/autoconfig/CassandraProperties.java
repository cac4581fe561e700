/*
 * Holds the Cassandra driver settings that Spring Boot binds from configuration keys under the
 * "zalando.cassandra" prefix, with Lombok's @Data generating the getters and setters that the
 * binding relies on.
 */
package org.zalando.boot.cassandra.autoconfig;

import com.datastax.driver.core.NettyOptions;
import com.datastax.driver.core.PoolingOptions;
import com.datastax.driver.core.ProtocolOptions;
import com.datastax.driver.core.ProtocolVersion;
import com.datastax.driver.core.QueryOptions;
import com.datastax.driver.core.SocketOptions;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "zalando.cassandra")
@Data
public class CassandraProperties {
    private String clusterName;
    private String etcdKeyName;
    /**
     * Without configuration, the cluster is reached at localhost on the driver's default native
     * protocol port.
     */
    private String contactPoints = "localhost";
    private int port = ProtocolOptions.DEFAULT_PORT;
    /**
     * These stay null unless they are configured.
     */
    private ProtocolVersion protocolVersion;
    private ProtocolOptions.Compression compression;

    private String loadBalancingPolicy;
    private String reconnectionPolicy;
    private String speculativeExecutionPolicy;
    private String retryPolicy;
    private String addressTranslator;

    private QueryOptions queryOptions;
    private PoolingOptions poolingOptions;
    private SocketOptions socketOptions;
    private NettyOptions nettyOptions;
    private String timestampGenerator;

    private String authProvider;
    private String username;
    private String password;

    /**
     * Metrics and JMX reporting are on by default, while SSL stays off until it is enabled
     * explicitly.
     */
    private boolean metricsEnabled = true;
    private boolean jmxEnabled = true;

    private boolean sslEnabled = false;
    private String sslOptions;

    private String keyspace;
}
