/* Stand-in for the starmap scheduler library, which cannot be had here. */
package com.rallavex.starmap.core.model;

import lombok.Data;

@Data
public class ExecutionResult {

    private boolean success;

    private String message;
}
