package kd.bos.threads;

import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's thread pools. Their threads are daemons, so they do not keep the JVM
 * alive once the host's main returns.
 */
public final class ThreadPools {
    private ThreadPools() {
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(Executors.newFixedThreadPool(size, task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        }));
    }
}
