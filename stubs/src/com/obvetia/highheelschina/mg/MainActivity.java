package com.obvetia.highheelschina.mg;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stand-in for the game's main activity (the game engine's activity is not part of this project):
 * the screen the SDK leads to after login, named by the MAIN_ACTIVITY setting of the manifest.
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView game = new TextView(this);
        game.setText("Game");
        setContentView(game);
    }
}
