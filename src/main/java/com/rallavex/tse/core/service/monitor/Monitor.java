package com.rallavex.tse.core.service.monitor;

/**
 * The state of this node: 1 normal, 3 busy. A busy node takes no new task executions.
 */
public final class Monitor {

    private static volatile int state = 1;

    private Monitor() {
    }

    public static boolean isBusy() {
        return state == 3;
    }

    public static void setState(int state) {
        Monitor.state = state;
    }
}
