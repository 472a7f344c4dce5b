// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a local token and the set of subscribed topics.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {
	private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

	/**
	 * A random value made once per process and never issued by a server, unlike Firebase's
	 * registration token.
	 */
	private final String token = "standin-" + UUID.randomUUID();
	private final Set<String> topics = new LinkedHashSet<>();

	public static FirebaseMessaging getInstance() {
		return INSTANCE;
	}

	public Task<String> getToken() {
		return new Task<>(token, null);
	}

	public synchronized Task<Void> subscribeToTopic(String topic) {
		topics.add(topic);
		return new Task<>(null, null);
	}

	public synchronized Task<Void> unsubscribeFromTopic(String topic) {
		topics.remove(topic);
		return new Task<>(null, null);
	}

}
