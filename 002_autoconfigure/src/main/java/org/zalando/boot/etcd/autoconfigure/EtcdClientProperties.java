/*
 * Holds settings bound from properties under the zalando.etcd prefix; Lombok's @Data generates the
 * getters and setters that Spring uses to bind them.
 */
package org.zalando.boot.etcd.autoconfigure;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "zalando.etcd")
@Data
public class EtcdClientProperties {

    private String serviceName;

    /**
     * Declared as an array, so one property can supply several locations.
     */
    private String[] location;

    private boolean enabled = true;

    private int connectTimeout = 1_000;

    private int readTimeout = 3_000;

    private int retryCount = 0;
    
    private int retryDuration = 0;
    
    private boolean updateLocations = true;

}
