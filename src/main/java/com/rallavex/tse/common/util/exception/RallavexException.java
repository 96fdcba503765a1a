/*
 * Unchecked exception carrying a TseErrorCode's string code with the message; TaskManager throws
 * it for rejected parameters and missing tasks.
 */
package com.rallavex.tse.common.util.exception;

import lombok.Getter;

@Getter
public class RallavexException extends RuntimeException {

    private final String errorCode;

    public RallavexException(TseErrorCode errorCode, String message) {
        super(message);
        this.errorCode = errorCode.getCode();
    }
}
