/*
 * Fixed pool of four threads with an unbounded queue, so submissions queue instead of being
 * rejected while the pool runs.
 */
package com.rallavex.tse.common.util.executor;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomExecutorService extends ThreadPoolExecutor {

    public CustomExecutorService() {
        super(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    }
}
