/*
 * Runs the synchronisation phase of a key connection. run reports BEGIN and then starts an
 * AsyncTask, which runs SyncDeviceProcess on a background thread and turns the outcome into null
 * or a module code. Back on the main thread, success records the operation state through the
 * writer, reports SUCCESSFUL and hands on the key with whether its stage moved. Failure reports
 * FAILED with the code and hands on no key, and stop cancels the task, which then reports
 * CANCELED.
 */
package be.valrania.mymove.sdk.service.impl;

import android.os.AsyncTask;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionStatus;
import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.enums.KeyzeeKeyStage;
import be.valrania.mymove.sdk.ex.ModuleException;
import be.valrania.mymove.sdk.service.listener.internal.SyncDeviceListener;
import be.valrania.mymove.sdk.service.pojo.KeyzeeStatusConnection;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKey;

/**
 * Synchronisation phase: the key is updated from the files of the module (off the main thread,
 * SyncDeviceProcess blocks), then the begin command of its stage is sent. The key must be saved
 * when its stage changed.
 */
final class SyncDevice {

    private SyncDeviceListener listener;
    private SdkKey key;
    private DataWriter writer;
    private AsyncSync async;

    SyncDevice(SyncDeviceListener listener, ServiceKeyzeeImpl service, SdkKey key, DataWriter writer) {
        this.listener = listener;
        this.key = key;
        this.writer = writer;
    }

    void run() {
        stateChange(KeyzeeConnectionSubStatus.BEGIN, 0);
        async = new AsyncSync();
        async.execute();
    }

    void stop() {
        if (async != null) {
            async.cancel(true);
        }
        // Clearing the reference makes a later run build a new task, because an AsyncTask can
        // execute only once.
        async = null;
    }

    private void stateChange(KeyzeeConnectionSubStatus sub, int code) {
        listener.stateChange(new KeyzeeStatusConnection(KeyzeeConnectionStatus.SYNC_TO_DEVICE, sub, code));
    }

    private class AsyncSync extends AsyncTask<Void, Void, Integer> {

        /**
         * Read when run creates the task, before the background sync can change the key's stage,
         * so onPostExecute compares the stage before and after.
         */
        private KeyzeeKeyStage oldStage = key.getStage();

        /**
         * @return null when done, else the module code
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                new SyncDeviceProcess(writer, key).synchronisation();
                return null;
            } catch (ModuleException e) {
                // A module failure carries its own code; any other exception maps to one fixed
                // code, so the caller still gets a FAILED status.
                return e.getState().getCode();
            } catch (Exception e) {
                return 1350;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            if (code == null) {
                writer.doOperationState(key.getStage(), true);
                stateChange(KeyzeeConnectionSubStatus.SUCCESSFUL, 0);
                listener.onSyncResult(key.getKey(), oldStage != key.getStage());
            } else {
                stateChange(KeyzeeConnectionSubStatus.FAILED, code);
                listener.onSyncResult(null, false);
            }
        }

        @Override
        protected void onCancelled(Integer code) {
            // When the task is cancelled before it finishes, this runs instead of onPostExecute,
            // so a stopped sync never calls onSyncResult.
            stateChange(KeyzeeConnectionSubStatus.CANCELED, 0);
        }
    }
}
