/*
 * Shows the about screen: onCreate only inflates activity_about as the content view, with no state
 * or other behaviour.
 */
package fmi.engineering.software.twoplay.activity;

import android.app.Activity;
import android.os.Bundle;

import fmi.engineering.software.twoplay.R;

/**
 * About screen: shows what the game is.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);
    }
}
