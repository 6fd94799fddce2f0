package com.sysaLor.halo.mqtt_new;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.sysaLor.halo.util.AppLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Outbox of MQTT messages waiting to be published, oldest first. It is kept as Gson JSON in the
 * app's private preference file "mqtt_message_store", so it survives restarts.
 */
public class MessageStore {

    /**
     * The whole queue is stored as one JSON string under this key and rewritten on every change.
     */
    private static final String PREFERENCES_NAME = "mqtt_message_store";
    private static final String KEY_MESSAGES = "messages";

    private static MessageStore instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final List<QueuedMessage> messages;

    private MessageStore(Context context) {
        appContext = context;
        prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        messages = load();
    }

    /**
     * Returns the store of this application, making it on first use (and again for a new
     * Application object, as happens between tests).
     */
    public static synchronized MessageStore getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Compared by identity: a different Context object makes a new store, which reloads the
        // queue from preferences.
        if (instance == null || instance.appContext != appContext) {
            instance = new MessageStore(appContext);
        }
        return instance;
    }

    /**
     * Queues a message. A message equal to one already queued (same payload, times and packet
     * id, as when a stored message is sent again) is not queued twice.
     */
    public synchronized void addMessage(QueuedMessage message) {
        // Linear scan on each add. Only an exact match counts, so messages that differ in any
        // field or payload byte are all kept.
        for (QueuedMessage queued : messages) {
            if (sameMessage(queued, message)) {
                return;
            }
        }
        messages.add(message);
        save();
    }

    /**
     * Removes the oldest queued message with this packet id, once its publish has succeeded.
     */
    public synchronized void removeMessage(long packetId) {
        Iterator<QueuedMessage> iterator = messages.iterator();
        while (iterator.hasNext()) {
            // Only the first match is removed, so with duplicate packet ids the oldest goes first.
            if (iterator.next().getPacketId() == packetId) {
                iterator.remove();
                save();
                return;
            }
        }
    }

    /**
     * @return a copy of the queue, oldest first; empty when nothing waits
     */
    public synchronized List<QueuedMessage> getMessages() {
        return new ArrayList<>(messages);
    }

    private static boolean sameMessage(QueuedMessage a, QueuedMessage b) {
        // Payloads are compared by content, not by array reference.
        return a.getPacketId() == b.getPacketId()
                && a.getSentAt() == b.getSentAt()
                && a.getExpiresAt() == b.getExpiresAt()
                && Arrays.equals(a.getPayload(), b.getPayload());
    }

    private List<QueuedMessage> load() {
        String json = prefs.getString(KEY_MESSAGES, null);
        if (json != null) {
            try {
                List<QueuedMessage> stored = gson.fromJson(json, new TypeToken<List<QueuedMessage>>() {
                }.getType());
                // A stored JSON "null" parses to null here and gives an empty queue.
                if (stored != null) {
                    // Copied into an ArrayList so add and remove work whatever list type Gson
                    // returned.
                    return new ArrayList<>(stored);
                }
            } catch (JsonParseException e) {
                // The queue starts empty, and the next save overwrites the unreadable value.
                AppLog.infoWithException("MessageStore", "Dropping an unreadable message store", e);
            }
        }
        return new ArrayList<>();
    }

    private void save() {
        // apply() writes in the background; reads are served from the in-memory list.
        prefs.edit().putString(KEY_MESSAGES, gson.toJson(messages)).apply();
    }
}
