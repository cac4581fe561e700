package org.zalando.resourcelock;

/**
 * Locks are keyed by resource name and tied to an owner string, which releaseLock must receive
 * again.
 */
public interface ResourceLockManager {

    /**
     * Get lock for the given resource
     * @return true on success, false otherwise
     */
    boolean acquireLock(String resourceName, String owner) throws ResourceLockException;
    
    /**
     * Get lock for the given resource with the given timeout
     * @return true on success, false otherwise
     */
    boolean acquireLock(String resourceName, String owner, int timeout) throws ResourceLockException;
    
    /**
     * Release the lock for the given resource
     */
    void releaseLock(String resourceName, String owner) throws ResourceLockException;
}
