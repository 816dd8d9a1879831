/*
 * Reads the SDK environment and API key from string resources into static fields when the process
 * starts, and connects to ServiceKeyzeeImpl when asked. loadService starts and binds that service.
 * When the binding arrives, the inner connection gets a ServiceKeyzee from the binder using those
 * two statics. It stores the result on the application, hands it to the waiting caller and then
 * calls the caller's init. A disconnect clears the stored service, so getService returns null
 * until loadService runs again.
 */
package be.valrania.mymove.application;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import be.valrania.mymove.R;
import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeService;
import be.valrania.mymove.sdk.enums.KeyzeeEnvironment;
import be.valrania.mymove.sdk.service.ServiceKeyzee;
import be.valrania.mymove.sdk.service.impl.ServiceKeyzeeImpl;

public class KeyzeeApplication extends Application {

    public static KeyzeeEnvironment ENV;
    public static String apiKey;

    private ServiceKeyzee service;

    @Override
    public void onCreate() {
        super.onCreate();
        // Enum valueOf needs the resource text to match a constant name exactly, case included;
        // otherwise it throws IllegalArgumentException during process start.
        ENV = KeyzeeEnvironment.valueOf(getResources().getString(R.string.k_sdk_environnement));
        apiKey = getResources().getString(R.string.k_sdk_api_key);
    }

    /**
     * @return the service
     */
    public ServiceKeyzee getService() {
        return service;
    }

    /**
     * @param service
     *            the service to set
     */
    public void setService(final ServiceKeyzee service) {
        this.service = service;
    }

    public void loadService(final InterfaceKeyzeeService activity) {

        final Intent intent = new Intent(this, ServiceKeyzeeImpl.class);
        // Started as well as bound so it keeps running after the connection is released
        startService(intent);
        bindService(intent, new ServiceConnectionKeyzee(activity), Context.BIND_AUTO_CREATE);

    }

    private class ServiceConnectionKeyzee implements ServiceConnection {

        private InterfaceKeyzeeService activity;

        public ServiceConnectionKeyzee(final InterfaceKeyzeeService activity) {
            this.activity = activity;
        }

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            if (service != null) {
                // The cast assumes the binder comes from ServiceKeyzeeImpl, which the intent built
                // in loadService targets.
                KeyzeeApplication.this.service = ((ServiceKeyzeeImpl.KeyzeeBinder) (service)).getService(apiKey, ENV);
                if (activity != null) {
                    activity.setService(KeyzeeApplication.this.service);
                    activity.init();
                }
            }
            // Dropping the caller means a later reconnect on this connection only refreshes the
            // stored service; it does not call setService or init again.
            activity = null;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            KeyzeeApplication.this.service = null;

        }
    }

}
