/*
 * Keeps one process-wide monitor that, once init has registered a broadcast receiver on the
 * application context, turns each adapter state change into a listener callback on the service
 * thread. Only the settled on and off states are passed on; intermediate states such as turning on
 * are dropped in the receiver. Listeners sit in a copy-on-write set, so they can be added from any
 * thread while a callback loop runs. isBluetoothOn asks the system adapter directly instead of
 * remembering the last broadcast.
 */
package com.pelvera.internal;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Follows the Bluetooth adapter through ACTION_STATE_CHANGED and tells its listeners, on the
 * service thread, when it turns on or off.
 */
class BluetoothStateMonitor {
    interface Listener {
        void bluetoothTurnedOn();

        void bluetoothTurnedOff();
    }

    private static final BluetoothStateMonitor sInstance = new BluetoothStateMonitor();

    /**
     * A listener added twice is held once, and the callback loop iterates over a snapshot taken
     * when the loop starts.
     */
    private final Set<Listener> mListeners = new CopyOnWriteArraySet<>();
    private Context mContext;

    static BluetoothStateMonitor getInstance() {
        return sInstance;
    }

    /**
     * Registers the receiver once per application context.
     */
    synchronized void init(Context context) {
        // Application contexts are compared by identity, so repeated calls from different
        // activities of the same app return here and register no second receiver.
        if (mContext == context.getApplicationContext()) {
            return;
        }
        mContext = context.getApplicationContext();
        mContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                // A missing extra yields ERROR, which matches neither state below and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                    // A receiver registered this way is called on the main thread, so the work is
                    // handed to the service thread before any listener runs.
                    XoneService.runOnServiceThread(new Runnable() {
                        @Override
                        public void run() {
                            for (Listener listener : mListeners) {
                                if (state == BluetoothAdapter.STATE_ON) {
                                    listener.bluetoothTurnedOn();
                                } else {
                                    listener.bluetoothTurnedOff();
                                }
                            }
                        }
                    });
                }
            }
        }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    void addListener(Listener listener) {
        mListeners.add(listener);
    }

    /**
     * Returns false before init has set a context, when there is no Bluetooth service or adapter,
     * and when the adapter is disabled.
     */
    boolean isBluetoothOn() {
        BluetoothManager manager = mContext == null ? null
                : (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }
}
