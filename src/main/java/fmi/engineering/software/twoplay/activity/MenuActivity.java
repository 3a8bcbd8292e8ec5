/*
 * Main menu screen that sends each menu button to the next screen. The two player-versus-player
 * buttons start GameTicTacToeActivity at once with a "mode" extra. The player-versus-computer
 * button first opens a dialog to pick a difficulty, and that choice supplies the mode. The about
 * button opens AboutActivity. The game screen gets its setting only from that one "mode" extra, so
 * PVP and PVC values share a key.
 */
package fmi.engineering.software.twoplay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import fmi.engineering.software.twoplay.R;

import static fmi.engineering.software.twoplay.constants.Constants.PVC_EASY;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_HARD;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_MEDIUM;
import static fmi.engineering.software.twoplay.constants.Constants.PVP_ONE_DEVICE;
import static fmi.engineering.software.twoplay.constants.Constants.PVP_TWO_DEVICES;

public class MenuActivity extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);
    }

    /**
     * Branches on the clicked view's id, and an id not listed here does nothing. The game intent
     * is built before the switch, but only the two player-versus-player cases use it.
     */
    public void buttonClicked(View view) {
        Intent intentTicTacToe = new Intent(this,GameTicTacToeActivity.class);

        switch (view.getId()) {
            case R.id.buttonPVC:
                displayDialogChooseGameMode();
                break;
            case R.id.buttonPVPoneDevice:
                intentTicTacToe.putExtra("mode",PVP_ONE_DEVICE);
                startActivity(intentTicTacToe);
                break;
            case R.id.buttonPVPtwoDevices:
                intentTicTacToe.putExtra("mode",PVP_TWO_DEVICES);
                startActivity(intentTicTacToe);
                break;
            case R.id.buttonAbout:
                Intent aboutIntent = new Intent(this,AboutActivity.class);
                startActivity(aboutIntent);
                break;
        }
    }

    /**
     * Shows a dialog without a title whose three buttons share one intent. Each button puts its
     * level under "mode", which replaces any earlier value, then starts the game and closes the
     * dialog. The menu activity is not finished, so it stays underneath the game.
     */
    private void displayDialogChooseGameMode() {
        final Intent intent = new Intent(this, GameTicTacToeActivity.class);

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.modes_fragment);

        Button buttonEasy = (Button) dialog.findViewById(R.id.buttonEasy);
        buttonEasy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("mode", PVC_EASY);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        Button buttonMedium = (Button) dialog.findViewById(R.id.buttonMedium);
        buttonMedium.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("mode",PVC_MEDIUM);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        Button buttonHard = (Button) dialog.findViewById(R.id.buttonHard);
        buttonHard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent.putExtra("mode",PVC_HARD);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

}
