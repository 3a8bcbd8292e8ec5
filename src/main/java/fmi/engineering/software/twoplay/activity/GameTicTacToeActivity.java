/*
 * Runs a tic-tac-toe board in one of three setups: two players sharing the screen, two phones
 * linked over Bluetooth, or one player against the computer. Each tap in onClick marks a cell in
 * both the button array and the 3x3 gameGrid, then hands the grid to AsyncTasks for a winner
 * check. onCheckSuccess either scores a win and schedules resetGame, or calls proceedGame to count
 * the move, detect a draw and unlock the board for whoever moves next. In computer games
 * AsyncTasks also picks a reply that arrives in onTurnSuccess. In Bluetooth games each move is
 * sent as a four-byte position, and the opponent's move arrives through mHandler. The buttons'
 * clickable state acts as the turn lock on every path.
 */
package fmi.engineering.software.twoplay.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import fmi.engineering.software.twoplay.R;
import fmi.engineering.software.twoplay.asyncclasses.AsyncTasks;

import static fmi.engineering.software.twoplay.constants.Constants.BROADCAST_MESSAGE_CLOSE;
import static fmi.engineering.software.twoplay.constants.Constants.DEVICE_NAME;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_DEVICE_NAME;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_READ;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_STATE_CHANGE;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_TOAST;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_EASY;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_HARD;
import static fmi.engineering.software.twoplay.constants.Constants.PVC_MEDIUM;
import static fmi.engineering.software.twoplay.constants.Constants.PVP_ONE_DEVICE;
import static fmi.engineering.software.twoplay.constants.Constants.PVP_TWO_DEVICES;
import static fmi.engineering.software.twoplay.constants.Constants.TOAST;

public class GameTicTacToeActivity extends AppCompatActivity
        implements AsyncTasks.ComputerLogic, AsyncTasks.WinnerChecker {

    /**
     * The board has nine cells, but proceedGame compares with ">", so the draw fires when the
     * counter reaches 9, after the ninth non-winning move.
     */
    public static final int AVAILABLE_MOVES = 8;
    private static final String TAG = "TicTacToe Activity";
    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_MAKE_DISCOVERABLE = 2;
    private static final int REQUEST_ENABLE_BT = 3;

    private RelativeLayout ticTacToeActivityLayout;

    private int mode;
    /**
     * This device's player number in Bluetooth games. It stays 2 unless the device list reports
     * player 1 for this side, so the opponent is always 3 minus this value.
     */
    private int playerNumberOnTwoDevices = 2;
    /**
     * Set only from the device list result, and read when the connection reports the remote device
     * name to decide which side starts.
     */
    private boolean firstToGo = false;
    /**
     * Whose turn it is in shared-screen games. changePlayer flips it after every move, and
     * resetGame may flip it again.
     */
    private int currentPlayerOnMove = 1;
    /**
     * gameGrid[row][col] holds 0 for an empty cell, or 1 or 2 for that player's mark. Cell index i
     * maps to row i / 3 and column i % 3.
     */
    private int[][] gameGrid = new int[3][3];
    private ImageButton imageButtons[] = new ImageButton[9];
    /**
     * Cells already taken this round, so setButtonsClickable never re-enables an occupied cell. It
     * is cleared only in resetGame's delayed step.
     */
    private boolean areButtonsClicked[] = new boolean[9];

    private TextView playerOneScoreTextView;
    private TextView playerTwoScoreTextView;
    private ImageView bluetoothConnectionIndicator;

    /**
     * Counts only non-winning moves, since it is incremented in proceedGame. resetGame sets it
     * back to 0.
     */
    private int movesMade = 0;
    /**
     * Set once a win is recorded, so that a computer move arriving afterward is ignored in
     * onTurnSuccess. It is cleared when the reset's delayed step redraws the board.
     */
    private boolean isGameOver = false;
    /**
     * Index 0 holds player 1's wins and index 1 player 2's. The scores also pick the cell artwork
     * level in setOBackground and its sibling methods.
     */
    private int[] playersScore = new int[2];
    /**
     * Winner of the latest scored round. It defaults to 1 and a draw leaves it unchanged, so after
     * a draw the previous winner keeps the opening move.
     */
    private int lastGameWinner = 1;

    /**
     * Created in onCreate on the main thread, so runnables posted from resetGame's worker thread
     * run back on the UI thread.
     */
    private Handler handler;

    private String scoreText1 = "", scoreText2 = "";
    /**
     * A boxed flag that stays null until the first onResume or onPause. mHandler unboxes it when a
     * connection completes.
     */
    private Boolean gameVisible;

    private GameTicTacToeActivity activity;
    private AsyncTasks asyncService;
    private BluetoothAdapter mBluetoothAdapter = null;

    // Member object for the Bluetooth service
    private BluetoothService mBTService = null;

    // The Handler that gets information back from the BluetoothService
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Dispatches events from BluetoothService; setupConnection passes this handler to the
            // service.
            switch (msg.what) {
                case MESSAGE_STATE_CHANGE:
                    if (msg.arg1 == BluetoothService.STATE_CONNECTED) {
                        bluetoothConnectionIndicator.setBackgroundColor(getResources().getColor(R.color.bluetoothIndicatorConnectedColor));
                        bluetoothConnectionIndicator.setClickable(false);
                        // The connection completed while this screen is paused, which means
                        // another activity is in front. A broadcast with action
                        // BROADCAST_MESSAGE_CLOSE is sent to whatever receivers are registered for it.
                        if(!gameVisible){
                            Intent closeIntent = new Intent();
                            closeIntent.setAction(BROADCAST_MESSAGE_CLOSE);
                            sendBroadcast(closeIntent);
                        }
                    } else if (!bluetoothConnectionIndicator.isClickable()) {
                        activity.finish();
                    }
                    break;
                case MESSAGE_READ:
                    byte[] readBuf = (byte[]) msg.obj;
                    // The peer sends one board position per message as a big-endian int; see
                    // toByteArray.
                    int positionReceived = fromByteArray(readBuf);

                    // The received move belongs to the other side. With this device as player 2, 3
                    // - 2 = 1, so the mark is recorded as player 1's.
                    processPlayerVSPlayerTwoDeviceReceive(3 - playerNumberOnTwoDevices, positionReceived);
                    break;
                case MESSAGE_DEVICE_NAME:
                    String mConnectedDeviceName = msg.getData().getString(DEVICE_NAME);
                    if (null != activity) {
                        Toast.makeText(activity, "Connected to "
                                + mConnectedDeviceName, Toast.LENGTH_SHORT).show();
                    }

                    //decide who goes first
                    if (firstToGo) {
                        playerNumberOnTwoDevices = 1;
                        setButtonsClickable();
                        scoreText1 = getString(R.string.scoreboard_player_1);
                        scoreText2 = getString(R.string.scoreboard_player_2);
                    } else {
                        // The labels are swapped on the second device. Each side's first label
                        // still sits over playersScore[0], which is always player 1's score.
                        scoreText1 = getString(R.string.scoreboard_player_2);
                        scoreText2 = getString(R.string.scoreboard_player_1);
                    }
                    // Player 1 always opens the first round.
                    indicatePlayersTurn(1);
                    updateScoreboard();
                    break;
                case MESSAGE_TOAST:
                    if (null != activity) {
                        Toast.makeText(activity, msg.getData().getString(TOAST),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    private String winningText1 = "", winningText2 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_tic_tac_toe);

        // Shared AsyncTasks instance. Its results come back to this activity through the
        // ComputerLogic and WinnerChecker callbacks.
        asyncService = AsyncTasks.instance();

        // The array index equals the cell index used everywhere else, laid out row by row: 0–2 is
        // the top row, 3–5 the middle and 6–8 the bottom.
        imageButtons[0] = (ImageButton) findViewById(R.id.deskButton00);
        imageButtons[1] = (ImageButton) findViewById(R.id.deskButton01);
        imageButtons[2] = (ImageButton) findViewById(R.id.deskButton02);
        imageButtons[3] = (ImageButton) findViewById(R.id.deskButton10);
        imageButtons[4] = (ImageButton) findViewById(R.id.deskButton11);
        imageButtons[5] = (ImageButton) findViewById(R.id.deskButton12);
        imageButtons[6] = (ImageButton) findViewById(R.id.deskButton20);
        imageButtons[7] = (ImageButton) findViewById(R.id.deskButton21);
        imageButtons[8] = (ImageButton) findViewById(R.id.deskButton22);

        playerOneScoreTextView = (TextView) findViewById(R.id.playerOneScoreTextView);
        playerTwoScoreTextView = (TextView) findViewById(R.id.playerTwoScoreTextView);
        bluetoothConnectionIndicator = (ImageView) findViewById(R.id.bluetoothConnectionIndicator);
        ticTacToeActivityLayout = (RelativeLayout) findViewById(R.id.activity_tic_tac_toe_layout);

        activity = this;

        // Without extras, mode keeps its default of 0, and onStart's default branch then sets up
        // the computer-game scoreboard.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getInt("mode");
        }

        handler = new Handler();

       if (mode == PVP_TWO_DEVICES) {
           // Get local Bluetooth adapter
           mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
           // If the adapter is null, then Bluetooth is not supported
           if (mBluetoothAdapter == null) {
               Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
               // Calling finish() from onCreate sends the activity straight to onDestroy, so
               // onStart never reads the missing adapter.
               finish();
           }
       }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stopping the service ends the connection; only two-device games ever create one.
        if (mode == PVP_TWO_DEVICES) {
            if (mBTService != null)
                mBTService.stop();

            bluetoothConnectionIndicator.setBackgroundColor(getResources().getColor(R.color.bluetoothIndicatorDisconnectedColor));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                if (resultCode == RESULT_OK) {
                    // connectDevice reads the chosen device's address from this same result
                    // intent.
                    connectDevice(data, true);
                    // A "player_number" extra of 1 means this side opens the first game. Any other
                    // value leaves firstToGo false and this device as player 2.
                    int number = data.getExtras().getInt("player_number");
                    if (number == 1) {
                        firstToGo = true;
                    }
                }
                break;
            case REQUEST_MAKE_DISCOVERABLE:
                // A refused discoverability request stops here without opening the device list;
                // bluetoothClick can still open it.
                if (resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Not discoverable", Toast.LENGTH_SHORT).show();

                } else {
                    openDeviceList();
                }
                break;
            case REQUEST_ENABLE_BT:
                // When the request to enable Bluetooth returns
                if (resultCode == RESULT_OK) {
                    // Bluetooth is now enabled, so set up the connection
                    setupConnection();
                    // The order matters: the service must exist before a device chosen from the
                    // list can be connected to it.
                    ensureDiscoverable();
                } else {
                    // User did not enable Bluetooth or an error occurred
                    Log.d(TAG, "BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mHandler reads this to tell whether the game screen is in front when the connection
        // completes.
        gameVisible = false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Performing this check in onResume() covers the case in which BT was
        // not enabled during onStart(), so we were paused to enable it...
        // onResume will be called when ACTION_REQUEST_ENABLE activity returns.
        if (mode == PVP_TWO_DEVICES) {
            if (mBTService != null) {
                // Only if the state is STATE_NONE, do we know that we haven't started already
                if (mBTService.getState() == BluetoothService.STATE_NONE) {
                    // Start the Bluetooth services
                    mBTService.start();
                }
            }
        }

        gameVisible = true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every return to the screen, so labels and winning texts are reloaded each time,
        // while the scores themselves persist in playersScore.
        switch (mode) {
            case PVP_ONE_DEVICE:
                scoreText1 = getString(R.string.scoreboard_player_1_one_device);
                scoreText2 = getString(R.string.scoreboard_player_2_one_device);
                winningText1 = getString(R.string.wining_player_1_one_device);
                winningText2 = getString(R.string.wining_player_2_one_device);
                indicatePlayersTurn(1);
                break;
            case PVP_TWO_DEVICES:
                winningText1 = getString(R.string.wining_player_1);
                winningText2 = getString(R.string.wining_player_2);

                if (bluetoothConnectionIndicator.getVisibility() == View.INVISIBLE) {
                    bluetoothConnectionIndicator.setVisibility(View.VISIBLE);
                }

                // In two-device mode the board stays locked until the connection decides who moves
                // first. It is locked only before the first setup, so a return to the screen keeps
                // the local player's turn.
                if (mBTService == null) {
                    setButtonsUnclickable();
                }

                // If BT is not on, request that it be enabled.
                // setupConnection() will then be called during onActivityResult
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    // Otherwise, setup the session
                } else {
                    // This guard stops a later onStart from replacing a live service and starting
                    // the discovery flow again.
                    if (mBTService == null) {
                        setupConnection();
                        ensureDiscoverable();
                    }
                }
                break;
            case PVC_EASY:
            case PVC_MEDIUM:
            case PVC_HARD:
            default:
                scoreText1 = getString(R.string.scoreboard_player_1);
                scoreText2 = getString(R.string.scoreboard_player_2);
                winningText1 = getString(R.string.wining_player_1);
                winningText2 = getString(R.string.wining_player_2);

                indicatePlayersTurn(1);
                break;
        }

        updateScoreboard();
    }

    /**
     * Creates the service wired to mHandler without starting it. onResume starts it while its
     * state is STATE_NONE, and onResume also follows the enable-Bluetooth result.
     */
    private void setupConnection() {
        Log.d(TAG, "setupConnection()");

        // Initialize the BluetoothService to perform bluetooth connections
        mBTService = new BluetoothService(this, mHandler);
    }

    private void ensureDiscoverable() {
        // If the device is already discoverable, the system prompt is skipped and the flow goes
        // straight to choosing a peer.
        if (mBluetoothAdapter.getScanMode() !=
                BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Asks for 120 seconds of discoverability.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 120);
            startActivityForResult(discoverableIntent, REQUEST_MAKE_DISCOVERABLE);
        } else {
            openDeviceList();
        }
    }

    /**
     * secure is passed straight to BluetoothService.connect; the only caller passes true.
     */
    private void connectDevice(Intent data, boolean secure) {
        // Get the device MAC address
        String address = data.getExtras()
                .getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
        // Get the BluetoothDevice object
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // Attempt to connect to the device
        Log.d(TAG, "Calling connect at BluetoothService");
        mBTService.connect(device, secure);
    }

    private void sendMessage(int message) {
        // Check that we're actually connected before trying anything
        if (mBTService.getState() != BluetoothService.STATE_CONNECTED) {
            Toast.makeText(this, R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }

        // Get the message bytes and tell the BluetoothService to write
        byte[] send = toByteArray(message);
        mBTService.write(send);
    }

    /**
     * Big-endian, most significant byte first. For example, 5 becomes {0, 0, 0, 5} and 300 becomes
     * {0, 0, 1, 44}.
     */
    private byte[] toByteArray(int value) {
        return new byte[]{
                (byte) (value >> 24),
                (byte) (value >> 16),
                (byte) (value >> 8),
                (byte) value};
    }

    int fromByteArray(byte[] bytes) {
        // Reverses toByteArray using the first four bytes. Masking the lower three with 0xFF stops
        // a byte such as (byte) 0xFF from sign-extending to -1 and setting every higher bit. The
        // top byte is shifted by 24, so its sign becomes the int's sign. An array shorter than
        // four bytes throws ArrayIndexOutOfBoundsException.
        return bytes[0] << 24 | (bytes[1] & 0xFF) << 16 | (bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF);
    }

    private void openDeviceList() {
        // The chosen device comes back through onActivityResult under
        // REQUEST_CONNECT_DEVICE_SECURE.
        Intent serverIntent = new Intent(this, DeviceListActivity.class);
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
    }

    public void onClick(View view) {
        // Each cell's view tag holds its index 0–8 as text; a tag that is not a number makes
        // parseInt throw.
        int currentButtonTag = Integer.parseInt(String.valueOf(view.getTag()));
        // There is no default branch, so a mode matching none of these cases ignores taps.
        switch (mode) {
            case PVP_ONE_DEVICE:
                //one device game
                processPlayerVSPlayerOneDeviceMove(currentPlayerOnMove, currentButtonTag);
                break;
            case PVP_TWO_DEVICES:
                //two device game
                processPlayerVSPlayerTwoDeviceSend(playerNumberOnTwoDevices, currentButtonTag);
                break;
            case PVC_EASY:
            case PVC_MEDIUM:
            case PVC_HARD:
                //single player game
                processPlayerVSComputerMove(currentButtonTag);
                break;
        }
    }

    public void bluetoothClick(View view) {
        // Opens the device list again, for example after discoverability was refused or a pick was
        // cancelled.
        openDeviceList();
    }

    private void processPlayerVSComputerMove(int position) {
        // The board stays locked until proceedGame handles the computer's reply. The human is
        // always player 1 and plays the O mark.
        setButtonsUnclickable();
        setOBackground(playersScore[0], position);
        fillGameGrid(position, 1);
        // Both tasks start from the same grid. If the player's win is handled before the
        // computer's reply arrives, isGameOver makes onTurnSuccess drop that reply.
        asyncService.checkForWinner(gameGrid, 1, this);
        asyncService.computerMove(gameGrid, this, mode);
    }

    private void processPlayerVSPlayerOneDeviceMove(int player, int position) {
        if (player == 1) {
            // On a shared screen the artwork level follows the higher of the two scores, so both
            // marks use the same style. With scores 5 and 2 the level is 5, which gives knight
            // art.
            setOBackground(playersScore[0] > playersScore[1] ? playersScore[0] : playersScore[1], position);
        } else {
            setXBackground(playersScore[0] > playersScore[1] ? playersScore[0] : playersScore[1], position);
        }
        // proceedGame re-enables the free cells after the check; on a win, resetGame does so after
        // its delay.
        setButtonsUnclickable();
        fillGameGrid(position, player);
        asyncService.checkForWinner(gameGrid, player, this);
        // The turn flips right after the check is started. resetGame later compares the turn with
        // lastGameWinner and flips it again when they differ.
        changePlayer();
    }

    private void processPlayerVSPlayerTwoDeviceSend(int player, int position) {
        // The board stays locked until the opponent's move is received and proceedGame unlocks it
        // for this side.
        setButtonsUnclickable();
        if (player == 1) {
            setOBackground(playersScore[0], position);
        } else {
            setXBackground(playersScore[1], position);
        }
        fillGameGrid(position, player);
        asyncService.checkForWinner(gameGrid, player, this);
        // Each device runs the same winner check on its own copy of the grid: this side for its
        // own move, the peer when the position arrives.
        sendMessage(position);
        Log.d(TAG, "Sending position " + player);
    }

    private void processPlayerVSPlayerTwoDeviceReceive(int player, int position) {
        Log.d(TAG, "Receiving position " + player);
        if (player == 1) {
            setOBackground(playersScore[1], position);
        } else {
            setXBackground(playersScore[0], position);
        }
        // Mirrors the local move path, but sends nothing back.
        fillGameGrid(position, player);
        asyncService.checkForWinner(gameGrid, player, this);
    }

    private void fillGameGrid(int index, int player) {
        areButtonsClicked[index] = true;
        // For example, index 7 is stored in gameGrid[2][1].
        gameGrid[index / 3][index % 3] = player;
    }

    private void setOBackground(int playerLevel, int buttonTag) {
        // Scores 0–3 use the cave art; 4 and above, and any value outside 0–6, use the knight art.
        // The next two methods follow the same rule.
        switch (playerLevel) {
            case 0:
            case 1:
            case 2:
            case 3:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.o_cave);
                break;
            case 4:
            case 5:
            case 6:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.o_knight);
                break;
            case 7:
            default:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.o_knight);
                break;
        }
    }

    private void setXBackground(int playerLevel, int buttonTag) {
        switch (playerLevel) {
            case 0:
            case 1:
            case 2:
            case 3:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.x_cave);
                break;
            case 4:
            case 5:
            case 6:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.x_knight);
                break;
            case 7:
            default:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.x_knight);
                break;
        }
    }

    private void setBlankBackground(int playerLevel, int buttonTag) {
        switch (playerLevel) {
            case 0:
            case 1:
            case 2:
            case 3:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.blank_cave);
                break;
            case 4:
            case 5:
            case 6:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.blank_knight);
                break;
            case 7:
            default:
                imageButtons[buttonTag].setBackgroundResource(R.drawable.blank_knight);
                break;
        }
    }

    /**
     * Only a level of exactly 4 changes the layout background and the score text colours; other
     * levels leave them as they are. It is called only from resetGame.
     */
    private void setBackground(int playerLevel) {
        switch (playerLevel) {
            case 4:
                ticTacToeActivityLayout.setBackgroundResource(R.drawable.background_knight);
                playerOneScoreTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                playerTwoScoreTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                break;
            case 5:
                break;
            case 6:
                break;
            case 7:
                break;
        }
    }

    private void setButtonsUnclickable() {
        for (ImageButton button : imageButtons) {
            button.setClickable(false);
        }
    }

    /**
     * Unlocks only the free cells, so cells that are already taken stay inactive.
     */
    private void setButtonsClickable() {
        for (int i = 0; i < imageButtons.length; i++) {
            if (!areButtonsClicked[i]) {
                imageButtons[i].setClickable(true);
            }
        }
    }

    private void proceedGame(int player) {
        movesMade++;
        // For example, after nine moves without a win movesMade becomes 9, which is greater than
        // 8, so the round ends as a draw and no score changes.
        if (movesMade > AVAILABLE_MOVES) {
            Toast.makeText(this, "Draw!", Toast.LENGTH_SHORT).show();
            resetGame();
        } else {
            // The unlock rules differ by mode. In computer games the board unlocks only after the
            // computer, player 2, has moved. On a shared screen it unlocks after every move. Over
            // Bluetooth it unlocks only after the opponent's move, when player equals 3 minus this
            // device's number.
            if ((player == 2 && mode >= PVC_EASY) || mode == PVP_ONE_DEVICE || (mode == PVP_TWO_DEVICES && player == (3 - playerNumberOnTwoDevices))) {
                setButtonsClickable();
            }

            // The marker always moves to the other absolute player number, in Bluetooth games as
            // well.
            indicatePlayersTurn(3 - player);
        }
    }

    private void resetGame() {
        // The worker thread only clears the grid and counters. All view changes are posted to
        // handler and run on the UI thread after 1500 ms, so the final board stays visible in the
        // meantime.
        Thread thread = new Thread() {
            public void run() {
                gameGrid = new int[3][3];
                movesMade = 0;

                if (mode == PVP_ONE_DEVICE) {
                    // Gives the opening move to lastGameWinner: if the turn currently sits with
                    // the other player, it is flipped.
                    if (lastGameWinner != currentPlayerOnMove) {
                        changePlayer();
                    }
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Clears the taken flags before setButtonsClickable runs below, so all
                        // nine cells reopen.
                        for (int i = 0; i < 9; i++) {
                            areButtonsClicked[i] = false;
                            if (mode == PVP_ONE_DEVICE) {
                                // The blank cells use the same level choice as the marks: the
                                // higher score on a shared screen, the human's score against the
                                // computer, and this device's own score over Bluetooth.
                                setBlankBackground(playersScore[0] > playersScore[1] ? playersScore[0] : playersScore[1], i);
                            } else if (mode >= PVC_EASY) {
                                setBlankBackground(playersScore[0], i);
                            } else if (mode == PVP_TWO_DEVICES) {
                                setBlankBackground(playersScore[playerNumberOnTwoDevices - 1], i);
                            }

                        }
                        if (mode == PVP_ONE_DEVICE) {
                            setBackground(playersScore[0] > playersScore[1] ? playersScore[0] : playersScore[1]);
                        } else if (mode >= PVC_EASY) {
                            setBackground(playersScore[0]);
                        } else if (mode == PVP_TWO_DEVICES) {
                            setBackground(playersScore[playerNumberOnTwoDevices - 1]);
                        }
                        // Computer replies are accepted again from this point on.
                        isGameOver = false;

                        // Shared-screen and computer games reopen the board at once. Over
                        // Bluetooth only the side that won the last scored round gets an open
                        // board, and the other side waits for that move.
                        if (mode != PVP_TWO_DEVICES) {
                            setButtonsClickable();
                            if (mode >= PVC_EASY) {
                                indicatePlayersTurn(1);
                            }
                        } else if (lastGameWinner == playerNumberOnTwoDevices) {
                            setButtonsClickable();
                        }
                    }
                }, 1500);
            }
        };
        thread.start();
    }

    private void changePlayer() {
        if (currentPlayerOnMove == 1) {
            currentPlayerOnMove = 2;
        } else {
            currentPlayerOnMove = 1;
        }
    }

    /**
     * Puts the current-player marker under player 1's label when the value is 1, and under player
     * 2's label for any other value, clearing the other label.
     */
    private void indicatePlayersTurn(int player) {
        if (player == 1) {
            Log.d(TAG, "Indicate player's turn 1 ");
            playerTwoScoreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            playerOneScoreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.imageview_current_player);
        } else {
            playerOneScoreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            Log.d(TAG, "Indicate player's turn 2 ");
            playerTwoScoreTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.imageview_current_player);
        }
    }

    private void updateScoreboard() {
        // Each label is the mode's prefix text followed by the score number.
        playerOneScoreTextView.setText(scoreText1 + playersScore[0]);
        playerTwoScoreTextView.setText(scoreText2 + playersScore[1]);
    }

    @Override
    public void onTurnSuccess(int computerMove) {
        // A reply of -1 is skipped without marking the board, and a reply that arrives after a win
        // has been handled is ignored as well.
        if (!isGameOver && computerMove != -1) {
            // The computer always plays X as player 2, with the artwork level taken from the
            // human's score.
            setXBackground(playersScore[0], computerMove);
            fillGameGrid(computerMove, 2);
            asyncService.checkForWinner(gameGrid, 2, this);
        }
    }

    @Override
    public void onTurnError(Exception ex) {
        // Any failure in the computer task ends the game screen.
        Toast.makeText(this, "Error: " + ex.toString(), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onCheckSuccess(boolean winning, int player) {
        if (winning) {
            if (mode != PVP_TWO_DEVICES) {
                if (player == 1) {
                    Toast.makeText(this, winningText1, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, winningText2, Toast.LENGTH_SHORT).show();
                }
            } else {
                // Over Bluetooth, winningText1 is shown when the winner is this device's player
                // and winningText2 otherwise, whatever the absolute number.
                if (player == playerNumberOnTwoDevices) {
                    Log.d(TAG, "Player - " + player + " number - " + playerNumberOnTwoDevices);
                    Toast.makeText(this, winningText1, Toast.LENGTH_SHORT).show();
                } else {
                        Log.d(TAG, "Player - " + player + " number - " + playerNumberOnTwoDevices);
                        Toast.makeText(this, winningText2, Toast.LENGTH_SHORT).show();
                }
            }
            // The score index uses the absolute player number, so a win for player 2 increments
            // playersScore[1].
            playersScore[player - 1]++;
            updateScoreboard();
            // Set before resetGame starts its thread, which reads it to choose the next opener.
            lastGameWinner = player;
            resetGame();
            // This is set after resetGame starts, but the delayed step that clears it runs 1500 ms
            // later, so the flag stays true until then.
            isGameOver = true;
        } else {
            // A non-winning move counts toward the draw limit and passes the turn.
            proceedGame(player);
        }
    }

    @Override
    public void onCheckError(Exception ex) {
        // A failed winner check ends the game screen.
        Toast.makeText(this, "Error: " + ex.toString(), Toast.LENGTH_SHORT).show();
        finish();
    }
}
