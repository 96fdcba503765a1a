/*
 * Error codes whose string equals the constant name; RallavexException stores that string.
 */
package com.rallavex.tse.common.util.exception;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TseErrorCode {
    TASK_ERROR("TASK_ERROR"),
    NOT_FOUND("NOT_FOUND"),
    PARAM_ERROR("PARAM_ERROR");

    private final String code;
}
