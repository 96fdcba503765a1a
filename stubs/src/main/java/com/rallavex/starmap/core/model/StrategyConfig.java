/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import java.util.List;

import lombok.Data;

@Data
public class StrategyConfig {

    private Boolean scheduleExeMute;

    private List<TriggerPostStrategyEnum> triggerPostStrategy;

    private Integer retryTimes;

    private Integer retryDelaySecond;

    private Integer stopThresholdSecond;
}
