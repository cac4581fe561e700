/*
 * Under the etcd profile, registers the lock manager as the etcd-backed implementation, built from
 * the EtcdClient bean in the context.
 */
package org.zalando.resourcelock.sample.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.zalando.boot.etcd.EtcdClient;
import org.zalando.resourcelock.ResourceLockManager;
import org.zalando.resourcelock.ResourceLockManagerEtcdImpl;

@Configuration
@Profile("etcd")
public class ResourceLockManagerEtcdConfiguration {

    @Bean
    public ResourceLockManager resourceLockManager(final EtcdClient etcdClient) {
        // The second argument is a fixed name handed to the etcd implementation along with the
        // client.
        return new ResourceLockManagerEtcdImpl(etcdClient, "resource-locking-sample");
    }

}
