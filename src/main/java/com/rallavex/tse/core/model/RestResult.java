/*
 * Generic response envelope: the success factories set success to true and carry data, while the
 * error factories set code and message and leave success false.
 */
package com.rallavex.tse.core.model;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class RestResult<T> {

    private boolean success;

    private String code;

    private String message;

    private T data;

    public static <T> RestResult<T> success() {
        return success(null);
    }

    public static <T> RestResult<T> success(T data) {
        RestResult<T> result = new RestResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    public static <T> RestResult<T> error(String message) {
        return error(null, message);
    }

    /**
     * success stays at its false boolean default and data stays null, so callers tell an error
     * apart by the flag.
     */
    public static <T> RestResult<T> error(String code, String message) {
        RestResult<T> result = new RestResult<>();
        result.setCode(code);
        result.setMessage(message);
        return result;
    }
}
