/*
 * Base for started services that cannot be bound and need the Keyzee SDK service before they do
 * their work. Each start takes a partial wake lock if none is held yet, then asks
 * KeyzeeApplication for the SDK service. If it is not bound yet, the application binds it with
 * this service as the callback, and the connection later calls setService and then init. Otherwise
 * init runs right away. Subclasses do their work in init, and onDestroy releases the wake lock.
 */
package be.valrania.mymove.application;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import be.valrania.mymove.activity.interfaces.InterfaceKeyzeeService;
import be.valrania.mymove.sdk.service.ServiceKeyzee;

public abstract class SimpleService extends Service implements InterfaceKeyzeeService {

    protected ServiceKeyzee service;
    protected PowerManager.WakeLock mWakeLock;

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means bind requests get no binder; the service is only started.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init(intent);
        // Not sticky: if the system kills the service, it is not recreated until something starts
        // it again.
        return Service.START_NOT_STICKY;
    }

    private void init(final Intent intent) {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A later start keeps the lock the first one acquired, which onDestroy releases.
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Const.TAG");
            mWakeLock.acquire();
        }
        service = ((KeyzeeApplication) getApplicationContext()).getService();
        // In this case init runs later, from the connection callback, after setService has filled
        // the field.
        if (service == null) {
            ((KeyzeeApplication) getApplicationContext()).loadService(this);
        } else {
            init();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        init(intent);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mWakeLock.release();
    }

    /*
     * (non-Javadoc)
     * 
     * @see be.valrania.mymove.activity.interfaces.InterfaceKeyzeeService#init()
     */
    @Override
    public abstract void init();

    /*
     * (non-Javadoc)
     * 
     * @see
     * be.valrania.mymove.activity.interfaces.InterfaceKeyzeeService#setService(be.valrania.mymove.sdk.service.ServiceKeyzee
     * )
     */
    @Override
    public void setService(final ServiceKeyzee service) {
        this.service = service;
    }
}
