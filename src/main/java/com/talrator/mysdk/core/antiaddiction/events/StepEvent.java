package com.talrator.mysdk.core.antiaddiction.events;

/**
 * Event fired on each step of the anti-addiction timer.
 */
public class StepEvent {
}
