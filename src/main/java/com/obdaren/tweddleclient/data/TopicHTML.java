/*
 * Exposes a single topic string that no setter or constructor assigns.
 */
package com.obdaren.tweddleclient.data;

public class TopicHTML {

    private String topic;

    public String getTopic() {
        return topic;
    }

}
