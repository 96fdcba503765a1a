/* Stand-in for the starmap scheduler library, which cannot be had here. */
package com.rallavex.starmap.scheduler.process.command;

public enum CommandType {
    RUN_TASK, RUN_BRANCH_TASK, RUN_PROCESS
}
