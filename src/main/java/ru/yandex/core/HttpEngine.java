/*
 * Runs request tasks on a fixed pool of two worker threads. Requests wait in an unbounded priority
 * queue, and start hands each one to the pool to run once a thread is free.
 */
package ru.yandex.core;

import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import unnamed.NamedThreadFactory;

/**
 * Runs started HttpNativeExcange requests on a few registered "Web thread" workers. Waiting
 * requests are taken in their compareTo order: higher priority first, then older first.
 */
final class HttpEngine {

    static final int THREADS = 2;

    /**
     * Core and maximum sizes are both THREADS, so the pool neither grows nor shrinks and the zero
     * keep-alive never applies.
     */
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(THREADS, THREADS,
            0L, TimeUnit.MILLISECONDS, new PriorityBlockingQueue<Runnable>(), new NamedThreadFactory());

    /**
     * PriorityBlockingQueue compares the tasks it holds, so every request given here must be
     * Comparable; the queue is unbounded, so execute does not reject.
     */
    static void start(HttpNativeExcange request) {
        executor.execute(request);
    }
}
