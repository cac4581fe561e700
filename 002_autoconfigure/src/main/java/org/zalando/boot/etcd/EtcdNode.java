/*
 * Holds one node of an etcd v2 keys response: a key's value and, for a directory, its child nodes.
 */
package org.zalando.boot.etcd;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class EtcdNode {

    private String value;

    private List<EtcdNode> nodes = new ArrayList<>();

}
