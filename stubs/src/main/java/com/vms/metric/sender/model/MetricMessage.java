/*
 * Stand-in for the metric sender's message: one event name and its fields, written as JSON.
 */
package com.vms.metric.sender.model;

import java.util.Map;

public class MetricMessage {
    private final String event;
    private final Map<String, Object> data;

    public MetricMessage(String event, Map<String, Object> data) {
        this.event = event;
        this.data = data;
    }

    public String getEvent() {
        return event;
    }

    public Map<String, Object> getData() {
        return data;
    }
}
