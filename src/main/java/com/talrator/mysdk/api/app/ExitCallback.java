package com.talrator.mysdk.api.app;

/**
 * Told how the player answered the SDK's exit flow. Ending the process is left to the game
 * (see App.exitApp).
 */
public interface ExitCallback {
    /**
     * The player confirmed that the game should exit.
     */
    void onExit();

    /**
     * The player cancelled the exit and stays in the game.
     */
    void onCancel();
}
