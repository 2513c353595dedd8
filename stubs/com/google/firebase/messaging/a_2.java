// Stand-in for Firebase Messaging's FirebaseMessaging under its shrunk name a_2: keeps the topics subscribed to.
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class a_2 {
    private static a_2 instance;

    public final Set<String> topics = new LinkedHashSet<>();

    /** getInstance */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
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
