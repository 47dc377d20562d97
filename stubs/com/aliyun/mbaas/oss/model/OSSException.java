// Stand-in for the Aliyun OSS mbaas SDK (com.aliyun.mbaas.oss.model.OSSException): the checked
// exception the storage calls throw.
package com.aliyun.mbaas.oss.model;

public class OSSException extends Exception {

    public OSSException(String message) {
        super(message);
    }

    public OSSException(String message, Throwable cause) {
        super(message, cause);
    }
}
