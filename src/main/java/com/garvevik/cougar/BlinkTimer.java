package com.garvevik.cougar;

/**
 * Holds the task that blinks the time label. The screen only creates it.
 */
class BlinkTimer {
    private final Runnable task;

    BlinkTimer(Runnable task) {
        this.task = task;
    }
}
