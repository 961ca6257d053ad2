package ch.jaldania.client.services.helpers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadPoolHelper {

    private ThreadPoolHelper() {
        //prevent instantiation
    }

    /**
     * @return an executor that runs each task on a new virtual thread named after the given name
     */
    public static ExecutorService newVirtualThreadExecutor(String name) {
        // Threads are numbered from 0 in the order they start: name "io" gives io-0, io-1 and so
        // on.
        return Executors.newThreadPerTaskExecutor(Thread.ofVirtual().name(name + "-", 0).factory());
    }
}
