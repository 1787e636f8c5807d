package com.talrator.mysdk.core.antiaddiction.events;

/**
 * Event fired when the state of the anti-addiction session has changed.
 */
public class StateChangedEvent {
}
