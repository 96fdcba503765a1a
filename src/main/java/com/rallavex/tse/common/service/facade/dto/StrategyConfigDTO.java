/*
 * Run strategy for a task or process: mute flag, post-trigger rules, retry count and delay, and
 * stop threshold; copied to StrategyConfig through JSON.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class StrategyConfigDTO implements Serializable {

    private Boolean scheduleExeMute;

    private List<TriggerPostStrategyEnum> triggerPostStrategy;

    private Integer retryTimes;

    private Integer retryDelaySecond;

    private Integer stopThresholdSecond;

    public enum TriggerPostStrategyEnum {
        FAILED_CONTINUE, STOPPED_CONTINUE
    }
}
