/* Stand-in for the outside push SDK: topic subscriptions are kept in memory. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private static final GcmPubSub instance = new GcmPubSub();
    private final Set<String> topics = new HashSet<String>();

    public static GcmPubSub getInstance(Context ctx) { return instance; }

    public synchronized void subscribe(String token, String topic, Bundle extras) throws IOException {
        topics.add(topic);
    }
}
