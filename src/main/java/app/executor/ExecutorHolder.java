/*
 * Lazily creates one shared holder, using double-checked locking on the class. The holder
 * getInstance builds (kind 0) wraps a kind-1 holder as its lock, and building a kind-1 holder also
 * creates a fixed pool of four threads from WorkerThreadFactory.
 */
package app.executor;

import androidx.emoji2.text.AppHelpers;

import java.util.concurrent.Executors;

public final class ExecutorHolder extends AppHelpers {

    /**
     * Volatile, so the unsynchronized first read in getInstance sees a fully built holder.
     */
    public static volatile ExecutorHolder instance;
    // Kind 1 holds a plain lock object; any other kind holds a kind-1 holder.
    public final Object lock;

    public ExecutorHolder(int kind) {
        super();
        switch (kind) {
            case 1:
                lock = new Object();
                Executors.newFixedThreadPool(4, new WorkerThreadFactory());
                return;
            default:
                lock = new ExecutorHolder(1);
        }
    }

    public static ExecutorHolder getInstance() {
        if (instance != null) {
            return instance;
        }
        synchronized (ExecutorHolder.class) {
            if (instance == null)
                instance = new ExecutorHolder(0);
        }
        return instance;
    }
}
