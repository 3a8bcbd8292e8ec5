/*
 * Tests of the menu. launch resolves the app's launcher activity from the package manager, so the
 * tests follow whatever the manifest declares. Each button's intent carries a "mode" extra: 1 for
 * one device, 2 for two devices, and 5 to 7 for the easy, medium and hard computer levels, which a
 * dialog chooses.
 */
package fmi.engineering.software.twoplay.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import fmi.engineering.software.twoplay.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** Starts the app as a launcher does: from the launch intent that the manifest declares. */
    @SuppressWarnings("unchecked")
    static Activity launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Unchecked cast: the launch component is assumed to name an Activity subclass.
        Class<? extends Activity> main =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return Robolectric.buildActivity(main, launch).setup().get();
    }

    private static Intent click(Activity menu, int id) {
        menu.findViewById(id).performClick();
        // getNextStartedActivity consumes the intent and gives null when nothing was started.
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void menuStartsEachModeAndTheLevelDialogStartsEachLevel() throws Exception {
        Activity menu = launch();
        assertTrue(menu instanceof MenuActivity);

        Intent game = click(menu, R.id.buttonPVPoneDevice);
        assertEquals(GameTicTacToeActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1, game.getIntExtra("mode", 0));
        assertEquals(2, click(menu, R.id.buttonPVPtwoDevices).getIntExtra("mode", 0));

        int[] levels = {R.id.buttonEasy, R.id.buttonMedium, R.id.buttonHard};
        for (int i = 0; i < levels.length; i++) {
            // The computer button only opens the level dialog and starts nothing.
            assertNull(click(menu, R.id.buttonPVC));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            dialog.findViewById(levels[i]).performClick();
            Intent level = shadowOf(menu).getNextStartedActivity();
            assertEquals(GameTicTacToeActivity.class.getName(), level.getComponent().getClassName());
            // Easy, medium and hard map to modes 5, 6 and 7.
            assertEquals(5 + i, level.getIntExtra("mode", 0));
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void aboutShowsItsText() throws Exception {
        Intent about = click(launch(), R.id.buttonAbout);
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
        // The about layout's first child under the content frame must be the visible TextView with
        // the about text.
        TextView shown = (TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(screen.getString(R.string.about_text), shown.getText().toString());
        assertTrue(shown.isShown());
    }
}
