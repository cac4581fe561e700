/*
 * Holds the body of an etcd v2 keys response, of which only the node is read.
 */
package org.zalando.boot.etcd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtcdResponse {

    private EtcdNode node;

}
