/*
 * PLAYBACK is the fixed id of the playback notification. nextId() hands out 1001, 1002 and so on
 * from an AtomicInteger, distinct across threads.
 */
package com.mivorio.dev781143.app1024885;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids of the app's notifications and fresh PendingIntent request codes.
 */
public class NotificationIds {
    public static final int PLAYBACK = 1;
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    public static int nextId() {
        return lastId.incrementAndGet();
    }
}
