/*
 * Maps locking onto etcd's conditional writes: acquiring is putIfAbsent and releasing is
 * compareAndDelete. The etcd error code decides the outcome. On acquire, key-exists means another
 * owner holds the lock and yields false. On release, a missing key or a different value is
 * ignored. Every other error becomes a ResourceLockException.
 */
package org.zalando.resourcelock;

import org.zalando.boot.etcd.EtcdClient;
import org.zalando.boot.etcd.EtcdException;

/**
 * Each resource is the key {prefix}/{resource name}, created only when absent, with the owner as
 * its value and the timeout as its TTL, and deleted only while the owner is its value.
 */
public class ResourceLockManagerEtcdImpl implements ResourceLockManager {

    private static final int KEY_NOT_FOUND = 100;

    private static final int COMPARE_FAILED = 101;

    private static final int KEY_EXISTS = 105;

    private final EtcdClient etcdClient;

    private final String prefix;

    public ResourceLockManagerEtcdImpl(EtcdClient etcdClient, String prefix) {
        this.etcdClient = etcdClient;
        this.prefix = prefix;
    }

    @Override
    public boolean acquireLock(String resourceName, String owner) throws ResourceLockException {
        // With a null timeout, putIfAbsent sends no ttl parameter, so the key does not expire.
        return acquire(resourceName, owner, null);
    }

    @Override
    public boolean acquireLock(String resourceName, String owner, int timeout) throws ResourceLockException {
        return acquire(resourceName, owner, timeout);
    }

    private boolean acquire(String resourceName, String owner, Integer timeout) {
        try {
            // For example, prefix "/locks" and resource "job" give the key "/locks/job".
            etcdClient.putIfAbsent(prefix + "/" + resourceName, owner, timeout);
            return true;
        } catch (EtcdException e) {
            // Only code 105 counts as contention. Failing to reach etcd (code 0) or any other code
            // raises an exception instead.
            if (e.getErrorCode() == KEY_EXISTS) {
                return false;
            }
            throw new ResourceLockException("Failed to acquire lock on " + resourceName, e);
        }
    }

    @Override
    public void releaseLock(String resourceName, String owner) throws ResourceLockException {
        try {
            etcdClient.compareAndDelete(prefix + "/" + resourceName, owner);
        } catch (EtcdException e) {
            // Code 100 means no lock exists and 101 means another owner holds it. Neither is
            // reported, and the other owner's key stays untouched.
            if (e.getErrorCode() != KEY_NOT_FOUND && e.getErrorCode() != COMPARE_FAILED) {
                throw new ResourceLockException("Failed to release lock on " + resourceName, e);
            }
        }
    }

}
