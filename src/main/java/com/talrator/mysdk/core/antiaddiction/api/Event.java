/*
 * Value object for an event: its type, a timestamp and a JSON body, held as given.
 */
package com.talrator.mysdk.core.antiaddiction.api;

import org.json.JSONObject;

public class Event {
    public enum EventType {
        IAP("iap");

        private final String type;

        EventType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns the lowercase string, so IAP prints as iap, also inside Event.toString.
         */
        @Override
        public String toString() {
            return type;
        }
    }

    private final EventType event;
    private final long ts;
    private final JSONObject body;

    /**
     * body is stored by reference, so later changes to that JSONObject show up through getBody.
     */
    public Event(EventType event, long ts, JSONObject body) {
        this.event = event;
        this.ts = ts;
        this.body = body;
    }

    public EventType getEvent() {
        return event;
    }

    public long getTimestamp() {
        return ts;
    }

    public JSONObject getBody() {
        return body;
    }

    @Override
    public String toString() {
        return "Event{" +
                "event=" + event +
                ", ts=" + ts +
                ", body=" + body +
                '}';
    }
}
