// Stand-in for the framework class com.dexels.navajo.server.GenericThread: a daemon thread that runs
// worker() over and over, sleeping between runs, until kill().
package com.dexels.navajo.server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class GenericThread implements Runnable {

    private static final Logger logger = LoggerFactory.getLogger(GenericThread.class);

    private final String id;
    private long sleepTime = 1000;
    private volatile boolean killed = false;
    private Thread thread;

    protected GenericThread(String id) {
        this.id = id;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    public void startThread(GenericThread target) {
        thread = new Thread(target, id);
        thread.setDaemon(true);
        thread.start();
    }

    public void kill() {
        killed = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    @Override
    public void run() {
        while (!killed) {
            try {
                worker();
            } catch (Throwable t) {
                threadFailed(t);
            }
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public abstract void worker();

    protected void threadFailed(Throwable t) {
        logger.error("Thread {} failed", id, t);
    }
}
