/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

public enum TriggerPostStrategyEnum {
    FAILED_CONTINUE, STOPPED_CONTINUE
}
