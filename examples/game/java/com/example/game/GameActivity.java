/*
 * Builds the game screen in code: a vertical LinearLayout whose splash frame fills all the height
 * left over and whose banner frame below it is a fixed 150 pixels high.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The game's screen, named in the manifest's com.df.game.activity: a splash area and a banner bar.
 */
public class GameActivity extends Activity {
    /**
     * Package-private, so the example test can reach both containers directly.
     */
    FrameLayout splash;
    FrameLayout banner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        splash = new FrameLayout(this);
        banner = new FrameLayout(this);
        // -1 is MATCH_PARENT, and height 0 with weight 1 gives the splash every pixel the banner
        // leaves.
        root.addView(splash, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(banner, new LinearLayout.LayoutParams(-1, 150));
        setContentView(root);
    }
}
