/*
 * Runs writer.authenticate in an AsyncTask and turns its outcome into onSuccess or onFailure on
 * the main thread. A timeout, or an external stop, cancels the task. The task's onCancelled then
 * reports the failure with code 51001.
 */
package be.valrania.mymove.sdk.service.bluetooth.authenticate;

import android.os.AsyncTask;
import android.os.Handler;

import be.valrania.mymove.sdk.ex.ModuleException;
import be.valrania.mymove.sdk.service.impl.DataWriter;
import be.valrania.mymove.sdk.service.listener.internal.AuthenticateBluetoothListener;

/**
 * Runs the two authentication steps (Xz, Xa) of the writer off the main thread.
 */
final class AuthenticateBluetoothImpl extends AbstractAuthenticateBluetooth {

    /**
     * Module that does not respond: also the code of a stopped authentication.
     */
    private static final int NO_RESPONSE = 51001;
    /**
     * The step has 10000 ms before onTimeOut cancels it.
     */
    private static final int TIMEOUT_AUTHENTICATION = 10000;

    private AsyncAuthentication async;

    AuthenticateBluetoothImpl(Handler handler, AuthenticateBluetoothListener listener, DataWriter writer) {
        super(handler, listener, writer);
    }

    @Override
    protected void startProcess() {
        // A new task is made on every start, because an AsyncTask can be executed only once.
        async = new AsyncAuthentication();
        async.execute();
    }

    @Override
    protected void stopProcess() {
        if (async != null) {
            // Calling cancel(true) interrupts the background thread. It also makes AsyncTask call
            // onCancelled instead of onPostExecute, and that path reports the failure.
            async.cancel(true);
        }
        async = null;
    }

    @Override
    protected long getDelayTimer() {
        return TIMEOUT_AUTHENTICATION;
    }

    @Override
    protected void onTimeOut() {
        // Cancelling is enough here: onCancelled then calls onFailure(51001), which stops the
        // timer and closes the writer.
        stopProcess();
    }

    private class AsyncAuthentication extends AsyncTask<Void, Void, Integer> {

        /**
         * @return null when the module accepted the key, else the module code
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                writer.authenticate();
                return null;
            } catch (ModuleException e) {
                // A ModuleException passes the module's own code on. Any other error counts as no
                // response. For example, a module refusal with code 51003 arrives as
                // onFailure(51003).
                return e.getState().getCode();
            } catch (Exception e) {
                return NO_RESPONSE;
            }
        }

        @Override
        protected void onPostExecute(Integer code) {
            if (code == null) {
                onSuccess();
            } else {
                onFailure(code);
            }
        }

        @Override
        protected void onCancelled(Integer code) {
            // The background result is ignored, so a stop or timeout always reports 51001, even if
            // the module had answered.
            onFailure(NO_RESPONSE);
        }
    }
}
