/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.process.command;

public enum CommandType {
    RUN_TASK, RUN_BRANCH_TASK, RUN_PROCESS
}
