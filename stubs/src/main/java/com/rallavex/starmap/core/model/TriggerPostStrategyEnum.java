/* Stand-in for the starmap scheduler library, which cannot be had here. */
package com.rallavex.starmap.core.model;

public enum TriggerPostStrategyEnum {
    FAILED_CONTINUE, STOPPED_CONTINUE
}
