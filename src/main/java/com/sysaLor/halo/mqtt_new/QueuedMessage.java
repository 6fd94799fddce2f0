package com.sysaLor.halo.mqtt_new;

// Message class that holds byte[] payload and timestamps for sent and expired. Also holds MQTT packet ID.
public class QueuedMessage {
    private byte[] payload;
    private long sentAt;
    private long expiresAt;
    /**
     * -1 marks a message that has no MQTT packet ID assigned yet.
     */
    private long packetId = -1;
    /** The topic the message is published to, kept with it for retries. */
    private String topic;

    public QueuedMessage(byte[] payload, long sentAt, long expiresAt, long packetId) {
        // The array is stored by reference, so later changes by the caller show through
        // getPayload.
        this.payload = payload;
        this.sentAt = sentAt;
        this.expiresAt = expiresAt;
        this.packetId = packetId;
    }

    // Creates a message for a topic without a packet ID
    public QueuedMessage(String topic, byte[] payload, long sentAt, long expiresAt) {
        this(payload, sentAt, expiresAt, -1L);
        this.topic = topic;
    }

    public String getTopic() {
        return topic;
    }

    public long getPacketId() {
        return packetId;
    }

    public void setPacketId(long packetId) {
        this.packetId = packetId;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public byte[] getPayload() {
        return payload;
    }

    public long getSentAt() {
        return sentAt;
    }
}
