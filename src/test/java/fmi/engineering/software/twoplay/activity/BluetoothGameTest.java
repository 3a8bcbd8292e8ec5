/*
 * Robolectric tests of the two-device mode. The game is started from the menu and answers its
 * enable and discoverable requests, then DeviceListActivity returns the picked peer. The game
 * links to the peer through BluetoothService, and moves travel as four bytes with the cell index
 * last. Shadow sockets let a test read what the game sends and feed what the peer sends. await
 * keeps driving the main looper while worker threads post back, and each test starts from the
 * single paired peer that pairedPeer sets up.
 */
package fmi.engineering.software.twoplay.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.UUID;

import fmi.engineering.software.twoplay.R;

import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.await;
import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.mark;
import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.startFromMenu;
import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.tap;
import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.text;
import static fmi.engineering.software.twoplay.activity.GameTicTacToeActivityTest.unlocked;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothGameTest {

    /**
     * DeviceListActivity returns the last 17 characters of a row, which this address fills
     * exactly.
     */
    private static final String PEER = "00:11:22:33:AA:BB";

    private BluetoothAdapter adapter;
    private BluetoothDevice peer;

    /**
     * One bonded device named "Peer", so the device list's first row is always this peer and row 0
     * can be clicked.
     */
    @Before
    public void pairedPeer() {
        adapter = BluetoothAdapter.getDefaultAdapter();
        peer = adapter.getRemoteDevice(PEER);
        shadowOf(peer).setName("Peer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(peer));
    }

    /** The activity that the game started for a result, answered as the system or the user would. */
    private static void answer(ActivityController<GameTicTacToeActivity> game, String action,
                                 int result, Intent data) {
        // getNextStartedActivityForResult consumes the request, so successive answer calls must
        // follow the order in which the game starts its activities.
        ShadowActivity.IntentForResult started = shadowOf(game.get()).getNextStartedActivityForResult();
        // A null action skips the check, for the device list, which is started by component rather
        // than by action.
        if (action != null) {
            assertEquals(action, started.intent.getAction());
        }
        // Pausing before the result and resuming after it mimics the started activity covering the
        // game while it runs.
        game.pause();
        shadowOf(game.get()).receiveResult(started.intent, result, data);
        game.resume();
    }

    private static ActivityController<DeviceListActivity> deviceList(ActivityController<GameTicTacToeActivity> game) {
        // Peeks rather than consumes, so the same request is still there for a later answer call
        // that returns the pick.
        Intent list = shadowOf(game.get()).peekNextStartedActivityForResult().intent;
        assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
        return Robolectric.buildActivity(DeviceListActivity.class, list).setup();
    }

    @Test
    public void connectingSideMovesFirstSendsAndReceivesMovesAndClosesWhenTheLinkIsLost() throws Exception {
        // With Bluetooth off the game must ask to enable it first, and the board stays locked
        // until a link exists.
        shadowOf(adapter).setEnabled(false);
        ActivityController<GameTicTacToeActivity> controller = startFromMenu(R.id.buttonPVPtwoDevices).setup();
        final GameTicTacToeActivity game = controller.get();
        assertFalse(unlocked(game));

        // Enabled before answering, so the adapter already reports on when the game handles the
        // result.
        shadowOf(adapter).setEnabled(true);
        answer(controller, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_OK, null);
        // The discoverable request's result code is the duration in seconds, so 120 stands for
        // accepting it.
        answer(controller, BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, 120, null);

        DeviceListActivity list = deviceList(controller).get();
        ((ListView) list.findViewById(R.id.devices)).performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertEquals(PEER, picked.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        assertEquals(1, picked.getIntExtra("player_number", 0));
        // Hands the pick back to the game, which connects to the peer on a worker thread.
        answer(controller, null, Activity.RESULT_OK, picked);

        // Connecting finishes off the main thread; the connecting side moves first, so its cells
        // unlock.
        await(() -> unlocked(game));
        // A full stop and restart must keep both the link and the unlocked board.
        controller.pause().stop().restart().start().resume();
        assertTrue(unlocked(game));
        assertEquals("You: 0", text(game, R.id.playerOneScoreTextView));
        // The game's outgoing bytes are read from this shadow socket's output sink, and the peer's
        // moves are written into its input feeder.
        BluetoothSocket socket = peer.createRfcommSocketToServiceRecord(UUID.randomUUID());
        DataInputStream sent = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        OutputStream received = shadowOf(socket).getInputStreamFeeder();

        // The game side plays O on 4, 0, 8 while the peer plays X on 1 and 2; the third move
        // completes the 0-4-8 diagonal, so no reply follows it.
        int[] mine = {4, 0, 8};
        int[] theirs = {1, 2};
        for (int i = 0; i < mine.length; i++) {
            tap(game, mine[i]);
            assertEquals(R.drawable.o_cave, mark(game, mine[i]));
            byte[] move = new byte[4];
            sent.readFully(move);
            assertArrayEquals(new byte[]{0, 0, 0, (byte) mine[i]}, move);
            if (i < theirs.length) {
                // After sending, the board stays locked until the peer's move arrives.
                assertFalse(unlocked(game));
                received.write(new byte[]{0, 0, 0, (byte) theirs[i]});
                // The peer's move passes through the reader thread and the game's Handler before
                // the board unlocks.
                await(() -> unlocked(game));
                assertEquals(R.drawable.x_cave, mark(game, theirs[i]));
            }
        }
        await(() -> text(game, R.id.playerOneScoreTextView).equals("You: 1"));
        assertEquals("You win!", ShadowToast.getTextOfLatestToast());

        // Ending the peer's input makes the reader thread's readFully fail; BluetoothService then
        // toasts the loss and stops, and the game finishes.
        received.close();
        await(game::isFinishing);
        assertEquals("Device connection was lost", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusingBluetoothLeavesTheGame() throws Exception {
        // Cancelling the enable request must finish the game with its leaving message.
        shadowOf(adapter).setEnabled(false);
        ActivityController<GameTicTacToeActivity> controller = startFromMenu(R.id.buttonPVPtwoDevices).setup();
        answer(controller, BluetoothAdapter.ACTION_REQUEST_ENABLE, Activity.RESULT_CANCELED, null);
        assertTrue(controller.get().isFinishing());
        assertEquals(controller.get().getString(R.string.bt_not_enabled_leaving), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aConnectionArrivingWhileTheListShowsClosesItAndThatSideMovesSecond() throws Exception {
        // Already enabled and discoverable, so the game skips both requests and goes straight to
        // the device list.
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        ActivityController<GameTicTacToeActivity> controller = startFromMenu(R.id.buttonPVPtwoDevices).setup();
        final GameTicTacToeActivity game = controller.get();
        DeviceListActivity list = deviceList(controller).get();
        controller.pause();

        // Reaches the listening server socket by reflection, so these field names must match
        // BluetoothService's.
        Object service = ReflectionHelpers.getField(game, "mBTService");
        BluetoothServerSocket server = ReflectionHelpers.getField(service, "mServerSocket");
        ((ShadowBluetoothServerSocket) shadowOf(server)).deviceConnected(peer);
        await(list::isFinishing);

        controller.resume();
        // The accepting side moves second: player one's label becomes the opponent's and the board
        // stays locked.
        assertEquals("Opponent: 0", text(game, R.id.playerOneScoreTextView));
        assertEquals("You: 0", text(game, R.id.playerTwoScoreTextView));
        assertFalse(unlocked(game));
    }

    @Test
    public void aDeviceThatTheScanFindsCanBePicked() {
        // No bonded devices, so the device that discovery finds is row 0.
        shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class).setup().get();
        list.scan(null);
        assertTrue(adapter.isDiscovering());

        BluetoothDevice found = adapter.getRemoteDevice("66:77:88:99:CC:DD");
        list.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // Runs the main looper so the broadcast reaches the list's receiver and the row is added.
        ShadowLooper.idleMainLooper();
        ((ListView) list.findViewById(R.id.devices)).performItemClick(null, 0, 0);
        assertFalse(adapter.isDiscovering());
        assertEquals("66:77:88:99:CC:DD", shadowOf(list).getResultIntent().getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
    }
}
