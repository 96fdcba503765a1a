/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import lombok.Data;

@Data
public class ExecutionResult {

    private boolean success;

    private String message;
}
