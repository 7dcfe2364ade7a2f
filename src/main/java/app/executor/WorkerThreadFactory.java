/*
 * Thread factory for an executor that makes default-named daemon threads, otherwise plain new
 * threads.
 */
package app.executor;

import java.util.concurrent.ThreadFactory;

public final class WorkerThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable);
        // Idle workers never keep the process alive.
        thread.setDaemon(true);
        return thread;
    }
}
