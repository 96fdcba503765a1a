/*
 * Runs a set of worker threads that repeatedly poll the shared task publisher and hand each
 * context to the executor. The status field and thread interrupts together end the loops. The busy
 * flag in Monitor is checked both before polling and after a context arrives, so a context already
 * taken is held until the node is free. start and stop are synchronized, and each start adds a
 * fresh set of threads.
 */
package com.rallavex.tse.core.service.event;

import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.tse.core.service.monitor.Monitor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes published task contexts off the queue and executes them, on its own daemon threads;
 * takes nothing while this node is busy.
 */
public class EventListener {

    private static final Logger log = LoggerFactory.getLogger(EventListener.class);

    public static final String RUNNING = "RUNNING";

    public static final String STOPPED = "STOPPED";

    private final String name;

    private final Map<String, Object> properties;

    private final TaskPublisher taskPublisher;

    private final StarmapTaskExecutor starmapTaskExecutor;

    private final List<Thread> threads = new ArrayList<>();

    private volatile String status = STOPPED;

    public EventListener(String name, Map<String, Object> properties, TaskPublisher taskPublisher, StarmapTaskExecutor starmapTaskExecutor) {
        this.name = name;
        this.properties = properties;
        this.taskPublisher = taskPublisher;
        this.starmapTaskExecutor = starmapTaskExecutor;
    }

    public synchronized void start() {
        status = RUNNING;
        // The thread count accepts a number or its text form and defaults to 1; a non-numeric
        // value throws NumberFormatException before any thread starts. With threads "3", threads
        // event-listener-<name>-0 through -2 are started.
        int threadCount = Integer.parseInt(String.valueOf(properties.getOrDefault("threads", 1)));
        for (int i = 0; i < threadCount; i++) {
            Thread thread = new Thread(this::listen, "event-listener-" + name + "-" + i);
            // Daemon threads do not keep the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.start();
            threads.add(thread);
        }
    }

    public synchronized void stop() {
        status = STOPPED;
        // Interrupting wakes threads blocked in sleep or poll; a thread in the middle of executing
        // sees the changed status or its interrupt flag at the next loop check.
        threads.forEach(Thread::interrupt);
        threads.clear();
    }

    private void listen() {
        try {
            while (RUNNING.equals(status) && !Thread.currentThread().isInterrupted()) {
                // While busy nothing is polled, so contexts stay in the publisher.
                if (Monitor.isBusy()) {
                    Thread.sleep(100);
                    continue;
                }
                // Waits at most 100 ms and returns null on timeout, so the loop rechecks status
                // and busy state at least that often.
                TaskExecutionContext ctx = taskPublisher.poll(100, TimeUnit.MILLISECONDS);
                try {
                    // the node may have turned busy while the context was on its way
                    while (ctx != null && Monitor.isBusy()) {
                        Thread.sleep(100);
                    }
                } finally {
                    // Because this runs in finally, a context already taken is still executed even
                    // if the wait for a non-busy node is interrupted; a null context is ignored.
                    execute(ctx);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void execute(TaskExecutionContext ctx) {
        if (ctx != null) {
            try {
                starmapTaskExecutor.execute(ctx);
            } catch (RuntimeException e) {
                log.error("execute task {} failed", ctx.getTaskId(), e);
            }
        }
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
