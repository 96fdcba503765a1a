/* Stand-in for the starmap scheduler library, which cannot be had here. */
package com.rallavex.starmap.scheduler.task.holder;

public class TaskContextFactory {

    private final TaskContextHolder holder = new TaskContextHolder();

    public TaskContextHolder getHolder() {
        return holder;
    }
}
