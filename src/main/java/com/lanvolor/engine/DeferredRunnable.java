package com.lanvolor.engine;

/**
 * A task waiting for the Play client to connect. It runs once, on a new thread, whatever the
 * outcome: a task such as the save load falls back to the device when the client is not
 * connected.
 */
public class DeferredRunnable {

    protected Runnable task;

    public DeferredRunnable(Runnable task) {
        this.task = task;
    }

    public void runOnConnected() {
        runTask();
    }

    public void runOnSuspended() {
        runTask();
    }

    public void runOnFailed() {
        runTask();
    }

    /**
     * Synchronized and cleared after starting, so only the first of the three callbacks runs the
     * task; later ones find null.
     */
    private synchronized void runTask() {
        if (task != null) {
            new Thread(task).start();
            task = null;
        }
    }
}
