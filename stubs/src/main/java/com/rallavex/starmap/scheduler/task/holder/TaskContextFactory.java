/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.task.holder;

public class TaskContextFactory {

    private final TaskContextHolder holder = new TaskContextHolder();

    public TaskContextHolder getHolder() {
        return holder;
    }
}
