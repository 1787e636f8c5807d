package com.talrator.mysdk.core.util;

/**
 * Runs the wrapped runnable unless cancel() was called first, so a posted or delayed run can be
 * called off.
 */
public class CancelableRunnable implements Runnable {
    private final Runnable runnable;
    private volatile boolean canceled = false;

    public CancelableRunnable(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        if (!canceled) {
            runnable.run();
        }
    }

    public void cancel() {
        canceled = true;
    }
}
