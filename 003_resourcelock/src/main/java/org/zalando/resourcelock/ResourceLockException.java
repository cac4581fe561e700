/*
 * Unchecked exception that wraps a message together with its underlying cause.
 */
package org.zalando.resourcelock;

public class ResourceLockException extends RuntimeException {

    final static long serialVersionUID = 1L;

    public ResourceLockException(String message, Throwable cause) {
        super(message, cause);
    }

}
