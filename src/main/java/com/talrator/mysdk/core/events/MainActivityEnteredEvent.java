package com.talrator.mysdk.core.events;

/**
 * Posted (sticky) once the game's main activity has been created.
 */
public class MainActivityEnteredEvent {
}
