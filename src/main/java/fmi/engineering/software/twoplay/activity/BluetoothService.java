package fmi.engineering.software.twoplay.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.UUID;

import static fmi.engineering.software.twoplay.constants.Constants.DEVICE_NAME;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_DEVICE_NAME;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_READ;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_STATE_CHANGE;
import static fmi.engineering.software.twoplay.constants.Constants.MESSAGE_TOAST;
import static fmi.engineering.software.twoplay.constants.Constants.TOAST;

/**
 * The two-device game's link to the other phone over RFCOMM. It listens for the other phone,
 * connects out to a picked one, and carries each move as four bytes. Every change of state, the
 * peer's name, each move received and each failure are reported to the game's Handler.
 */
public class BluetoothService {

    private static final String TAG = "BluetoothService";
    private static final String NAME = "TicTacToe";
    private static final String CONNECT_FAILED = "Unable to connect device";
    private static final UUID MY_UUID = UUID.fromString("6f1d2a60-8a4e-4c1b-9d3e-5b7c2e9f0a41");

    // States, as the game reads them from getState() and MESSAGE_STATE_CHANGE.
    static final int STATE_NONE = 0;
    private static final int STATE_LISTEN = 1;
    private static final int STATE_CONNECTING = 2;
    static final int STATE_CONNECTED = 3;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler;
    private int mState = STATE_NONE;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;

    public BluetoothService(Context context, Handler handler) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mHandler = handler;
    }

    public synchronized int getState() {
        return mState;
    }

    private synchronized void setState(int state) {
        mState = state;
        mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Listens for the other phone. The first connection that arrives is taken on a worker thread.
     */
    public synchronized void start() {
        close();
        final BluetoothServerSocket serverSocket;
        try {
            serverSocket = mAdapter.listenUsingRfcommWithServiceRecord(NAME, MY_UUID);
        } catch (IOException e) {
            Log.e(TAG, "listen() failed", e);
            return;
        }
        mServerSocket = serverSocket;
        setState(STATE_LISTEN);
        new Thread() {
            @Override
            public void run() {
                try {
                    BluetoothSocket socket = serverSocket.accept();
                    connected(socket, socket.getRemoteDevice().getName(), serverSocket);
                } catch (IOException e) {
                    // The server socket was closed: the game stopped or connected out.
                    Log.d(TAG, "accept() ended", e);
                }
            }
        }.start();
    }

    /**
     * Connects out to the picked device, on a secure socket when secure is true.
     */
    public synchronized void connect(final BluetoothDevice device, boolean secure) {
        close();
        try {
            mSocket = secure ? device.createRfcommSocketToServiceRecord(MY_UUID)
                    : device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
        } catch (IOException e) {
            toast(CONNECT_FAILED);
            start();
            return;
        }
        final BluetoothSocket socket = mSocket;
        setState(STATE_CONNECTING);
        new Thread() {
            @Override
            public void run() {
                mAdapter.cancelDiscovery();
                try {
                    socket.connect();
                    connected(socket, device.getName(), socket);
                } catch (IOException e) {
                    connectFailed(socket);
                }
            }
        }.start();
    }

    /**
     * Takes the connected socket, unless the game has stopped or moved on since the listening or
     * connecting that led to it, and reads each 4-byte move from it on a worker thread.
     */
    private synchronized void connected(final BluetoothSocket socket, String deviceName,
                                        Object origin) throws IOException {
        if (origin != mServerSocket && origin != mSocket) {
            socket.close();
            return;
        }
        // Listening and connecting out never go on together, so only the server socket is left.
        if (mServerSocket != null) {
            mServerSocket.close();
            mServerSocket = null;
        }
        mSocket = socket;
        final DataInputStream in = new DataInputStream(socket.getInputStream());
        new Thread() {
            @Override
            public void run() {
                try {
                    while (true) {
                        byte[] move = new byte[4];
                        in.readFully(move);
                        mHandler.obtainMessage(MESSAGE_READ, move.length, -1, move).sendToTarget();
                    }
                } catch (IOException e) {
                    lost(socket);
                }
            }
        }.start();

        report(MESSAGE_DEVICE_NAME, DEVICE_NAME, deviceName);
        setState(STATE_CONNECTED);
    }

    /**
     * Sends bytes to the peer; nothing is sent unless connected.
     */
    public synchronized void write(byte[] out) {
        if (mState != STATE_CONNECTED) {
            return;
        }
        try {
            mSocket.getOutputStream().write(out);
        } catch (IOException e) {
            Log.e(TAG, "write() failed", e);
        }
    }

    public synchronized void stop() {
        close();
        setState(STATE_NONE);
    }

    /**
     * The connection out failed while it was still the game's: listen again.
     */
    private synchronized void connectFailed(BluetoothSocket socket) {
        if (socket == mSocket) {
            toast(CONNECT_FAILED);
            start();
        }
    }

    /**
     * The link broke while it was still the game's: the state leaves STATE_CONNECTED, so the game closes.
     */
    private synchronized void lost(BluetoothSocket socket) {
        if (socket == mSocket) {
            toast("Device connection was lost");
            stop();
        }
    }

    private void toast(String text) {
        report(MESSAGE_TOAST, TOAST, text);
    }

    /**
     * Sends the game a message whose data holds one text under the given key.
     */
    private void report(int what, String key, String text) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    private void close() {
        try {
            if (mServerSocket != null) {
                mServerSocket.close();
            }
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "close() failed", e);
        }
        mServerSocket = null;
        mSocket = null;
    }
}
