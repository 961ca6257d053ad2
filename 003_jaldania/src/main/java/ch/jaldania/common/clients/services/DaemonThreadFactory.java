package ch.jaldania.common.clients.services;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;

/**
 * Creates daemon threads, which never keep the JVM alive, named by their running number
 */
public class DaemonThreadFactory implements ThreadFactory {
    private final AtomicInteger threadNumber = new AtomicInteger();
    private final IntFunction<String> name;

    public DaemonThreadFactory(IntFunction<String> name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // getAndIncrement numbers threads from 0 without locking, so concurrent calls never share
        // a number; past Integer.MAX_VALUE it wraps to negative.
        Thread thread = new Thread(runnable, name.apply(threadNumber.getAndIncrement()));
        thread.setDaemon(true);
        return thread;
    }
}
