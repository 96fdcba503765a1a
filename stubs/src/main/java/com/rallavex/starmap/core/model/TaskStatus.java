/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TaskStatus {
    WAITING(0), EXECUTING(1), SUCCESS(2), FAILED(3), STOPPED(4);

    private final Integer value;
}
