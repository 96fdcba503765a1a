/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.common.exception;

import lombok.Getter;

@Getter
public class StarmapException extends Exception {

    private final Integer errorCode;

    public StarmapException(Integer errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
