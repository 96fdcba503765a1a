/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.common.exception;

import lombok.Getter;

@Getter
public class StarmapRtException extends RuntimeException {

    private final Integer errorCode;

    public StarmapRtException(Integer errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }
}
