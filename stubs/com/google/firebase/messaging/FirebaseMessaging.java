// Stand-in for Firebase Messaging's FirebaseMessaging: keeps the topics subscribed to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    public final Set<String> topics = new LinkedHashSet<>();

    /** getInstance */
    public static synchronized FirebaseMessaging a() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** subscribeToTopic */
    public void a(String topic) {
        topics.add(topic);
    }

    /** unsubscribeFromTopic */
    public void b(String topic) {
        topics.remove(topic);
    }
}
