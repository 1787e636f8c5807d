package com.talrator.mysdk.core.antiaddiction.events;

/**
 * Event fired when a (previously initialized) anti-addiction has been disabled.
 */
public class AADisabledEvent {
}
