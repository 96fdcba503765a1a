/*
 * Turns exceptions escaping controllers into a RestResult error body, logging each at error level
 * with the request URI and stack trace. Spring picks the handler whose declared type is closest to
 * the thrown one, so RallavexException, StarmapException and StarmapRtException keep their own
 * error codes, while anything else reaches the Exception handler.
 */
package com.rallavex.tse.web.config;

import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.common.exception.StarmapRtException;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.core.model.RestResult;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice //默认代理所有controller的异常
public class ControllerExceptionAdvice {

    private static final Logger log = LoggerFactory.getLogger(ControllerExceptionAdvice.class);

    @ExceptionHandler(RallavexException.class)
    public RestResult<Object> handleRallavexException(HttpServletRequest request, RallavexException e){
        // Only the URI is logged, not the query string or the body, alongside the full stack
        // trace.
        log.error("request :" + request.getRequestURI(), e);
        return RestResult.error(e.getErrorCode(), e.getMessage());
    }

    @ExceptionHandler(StarmapException.class)
    public RestResult<Object> handleStarmapException(HttpServletRequest request, StarmapException e){
        log.error("request :" + request.getRequestURI(), e);
        // StarmapException carries a non-string error code, so it is turned into a string with
        // toString; RallavexException's code is passed as is.
        return RestResult.error(e.getErrorCode().toString(), e.getMessage());
    }

    @ExceptionHandler(StarmapRtException.class)
    public RestResult<Object> handleStarmapRtException(HttpServletRequest request, StarmapRtException e){
        log.error("request :" + request.getRequestURI(), e);
        return RestResult.error(e.getErrorCode().toString(), e.getMessage());
    }

    /**
     * Catch-all for exceptions that the three handlers above do not match: the code is always
     * TASK_ERROR's, and the message is the exception's own, which can be null.
     */
    @ExceptionHandler(Exception.class)
    public RestResult<Object> handleException(HttpServletRequest request, Exception e){
        log.error("request :" + request.getRequestURI(), e);
        return RestResult.error(TseErrorCode.TASK_ERROR.getCode(), e.getMessage());
    }
}
