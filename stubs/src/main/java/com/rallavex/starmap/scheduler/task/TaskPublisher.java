/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.core.model.TaskExecutionContext;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The message queue of task contexts, in memory. It counts, per process instance, the contexts
 * published and not yet executed, so that a run does not end while one is on its way.
 */
public class TaskPublisher {

    private final BlockingQueue<TaskExecutionContext> queue = new LinkedBlockingQueue<>();

    private final Map<Long, Integer> pending = new ConcurrentHashMap<>();

    public void publishTask(TaskExecutionContext ctx) {
        if (ctx.getProcessInstanceId() != null) {
            pending.merge(ctx.getProcessInstanceId(), 1, Integer::sum);
        }
        queue.add(ctx);
    }

    public TaskExecutionContext poll(long timeout, TimeUnit unit) throws InterruptedException {
        return queue.poll(timeout, unit);
    }

    public boolean hasPending(Long processInstanceId) {
        return pending.containsKey(processInstanceId);
    }

    void executed(TaskExecutionContext ctx) {
        if (ctx.getProcessInstanceId() != null) {
            pending.computeIfPresent(ctx.getProcessInstanceId(), (id, count) -> count > 1 ? count - 1 : null);
        }
    }
}
