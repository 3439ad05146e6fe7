package com.garvevik.cougar;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids for notifications and PendingIntent request codes.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    private NotificationIds() {
    }

    /**
     * A new id on each call.
     */
    static int next() {
        return lastId.incrementAndGet();
    }
}
