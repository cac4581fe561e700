package org.zalando.boot.etcd;

import lombok.Getter;

/**
 * An error that etcd answered with (its errorCode, such as 100 key not found, 101 compare failed
 * or 105 key already exists, and its message and cause), or a failure to reach etcd (errorCode 0).
 */
@Getter
public class EtcdException extends Exception {

    final static long serialVersionUID = 1L;

    private final int errorCode;

    public EtcdException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

}
