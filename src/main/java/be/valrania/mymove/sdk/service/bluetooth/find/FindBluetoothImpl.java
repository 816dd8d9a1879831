/*
 * Looks for a Bluetooth device with classic discovery and hands every device it finds to the base
 * class. startProcess registers three receivers, for found devices and for discovery start and
 * stop, before anything else. It then switches the adapter on, or passes a device straight to
 * onSuccess, or starts discovery. Once the adapter is on, onAdapterOn takes the same shortcut or
 * discovery path. stopProcess cancels discovery and unregisters the receivers.
 */
package be.valrania.mymove.sdk.service.bluetooth.find;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import be.valrania.mymove.sdk.enums.KeyzeeConnectionSubStatus;
import be.valrania.mymove.sdk.service.impl.SdkParameter;
import be.valrania.mymove.sdk.service.listener.internal.FindDeviceListener;
import be.valrania.mymove.sdk.service.pojo.internal.SdkKeySecurity;
import be.valrania.mymove.sdk.utils.LogUtils;

import java.util.Set;

final class FindBluetoothImpl extends AbstractFindBluetooth {
	private static final String TAG =  FindBluetoothImpl.class.getSimpleName(); 
	/**
	 * Added together by getDelayTimer; the second one is added only while the adapter is off.
	 */
	private static final int TIMEOUT_CONNECTION = 14000;
	private static final int TIMEOUT_TO_ADD_DISABLE = 7000;
	/**
	 * Matched with contains on Build.VERSION.RELEASE, so any release string holding this substring
	 * takes the direct-address shortcut.
	 */
	private static final String ANDROID_VERSION_TO_SKIP = "2.3.6";
	private DeviceFilteredReceiver devReceiver = new DeviceFilteredReceiver();
	private ScanStatusStart scanStartReceiver = new ScanStatusStart();
	private ScanStatusStop scanStopReceiver = new ScanStatusStop();

	protected FindBluetoothImpl(Context ctx, Handler taskHandler,
			FindDeviceListener listener, SdkKeySecurity securities) {
		super(ctx, taskHandler, listener, securities);
	}

	@Override
	public void startProcess() {
		ctx.registerReceiver(devReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		ctx.registerReceiver(scanStartReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
		ctx .registerReceiver(scanStopReceiver,	new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

		Log.d(TAG, "Broadcast registered");

		// enable() only starts switching the adapter on, so nothing else happens here; discovery
		// is started later from onAdapterOn.
		if (!adapter.isEnabled()) {
			Log.d(TAG, "Adapter is off, switching on");
			adapter.enable();

		} else {
			
			boolean found = false; 
			// In emulation mode the target must already be bonded. A bonded device whose address
			// equals the key's MAC goes straight to onSuccess. If none matches, found stays false
			// and discovery runs.
			if(SdkParameter.isEmulation){
				Set<BluetoothDevice> devices = adapter.getBondedDevices();
				for (BluetoothDevice blueDevice : devices) {
					if (blueDevice.getAddress().equals(securities.getMacAdress())) {
						Log.d(TAG, "Skip finding because Blackberry process");
						found= true;
						onSuccess(blueDevice);
					}
				}
			}else  if (Build.VERSION.RELEASE.contains(ANDROID_VERSION_TO_SKIP)) {
					Log.d(TAG, "Skip finding because release " + ANDROID_VERSION_TO_SKIP);
					found= true;
					// getRemoteDevice builds a device object from the address alone, without any
					// scan.
					onSuccess(adapter.getRemoteDevice(securities.getMacAdress()));
			}

			if(!found) {
				startDiscovery();
			}
		}
	}

	@Override
	public void startDiscovery() {
		Log.d(TAG, "Adapter start discovery");
		adapter.startDiscovery();

	}

	@Override
	protected void stopProcess() {
		try {
			if (adapter != null) {
				adapter.cancelDiscovery();
			}

			if(devReceiver!=null){
				ctx.unregisterReceiver(devReceiver);
			}
			
			if(scanStartReceiver!=null)				
			ctx.unregisterReceiver(scanStartReceiver);

			if(scanStopReceiver!=null)
			ctx.unregisterReceiver(scanStopReceiver);
			// Nulled after unregistering so a repeated stopProcess skips unregisterReceiver, which
			// throws for a receiver that is not registered.
			devReceiver=null;
			scanStartReceiver =null;
			scanStopReceiver =null;
		} catch (Exception e) {
			// Any failure, an unregister error included, is logged and ends the cleanup at that
			// step.
			LogUtils.addException(e);
		}
	}

	@Override
	public void onAdapterOn() {
		// Does nothing while discoveringInProgress is set, so a running scan is not started a
		// second time.
		if (!discoveringInProgress) {
			if (Build.VERSION.RELEASE.contains(ANDROID_VERSION_TO_SKIP)) {
				onSuccess(adapter.getRemoteDevice(securities.getMacAdress()));
			}
			else {
				stateChange(KeyzeeConnectionSubStatus.ADAPTER_ON);
				startDiscovery();
			}
		}
	}

	@Override
	public boolean isCompatible() {
		// Compatibility here means only that an adapter object exists.
		return adapter != null;
	}
	
	@Override
	public long getDelayTimer() {
		int timer = 0;
		// Example: with the adapter off the result is 7000 + 14000 = 21000; with it on, 14000.
		if (!adapter.isEnabled()) {
			timer += TIMEOUT_TO_ADD_DISABLE;
		}
		timer += TIMEOUT_CONNECTION;
		return timer;
	}

	private class DeviceFilteredReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// EXTRA_DEVICE carries the device reported by the ACTION_FOUND broadcast.
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			onDeviceFind(device);
		}
	}

	private class ScanStatusStart extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive Action : " + action);
			onDiscoveryStart();
		}
	}

	private class ScanStatusStop extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "onReceive Action : " + action);
			onDiscoveryStop();
		}
	}
}
