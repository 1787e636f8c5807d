package com.talrator.mysdk.core.antiaddiction.events;

/**
 * Event fired when play time is over for the player.
 */
public class TimeOverEvent {

    private boolean useForegroundActivity = false;

    /**
     * This form leaves useForegroundActivity false.
     */
    public TimeOverEvent(){
    }

    public TimeOverEvent(boolean useForegroundActivity){
        this.useForegroundActivity = useForegroundActivity;
    }

    public boolean isUseForegroundActivity() {
        return useForegroundActivity;
    }
}
