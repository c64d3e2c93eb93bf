/*
 * Unchecked exception carrying a business error message; callers need not declare it.
 */
package com.af.v4.system.common.core.exception;

/** 业务异常 */
public class ServiceException extends RuntimeException {

    public ServiceException(String message) {
        super(message);
    }
}
