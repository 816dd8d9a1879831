package be.valrania.mymove.sdk.service.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This is a Bluetooth Manager class for managing bluetooth events
 */
public class BluetoothManager {

	private BluetoothSocket socket;
	private InputStream is;
	private OutputStream os;
	private boolean shouldContinue;
	private boolean shouldContinuePairing;
	private BluetoothDevice device;
	private Timer timer;
	private ScanStatusReceiver scanReceiver;
	private BluetoothAdapter _adapter;
	private DeviceFilteredReceiver devReceiver;
	private PairingRequestReceiver pairReceiver;
	private boolean scanOver;
	private Object synchronizer = new Object();

	/**
	 * modifier and attribute visibility: private
	 * 
	 * @return BluetoothAdapter
	 */
	private BluetoothAdapter getBluetoothAdapter() {
		if (_adapter == null) {
			_adapter = BluetoothAdapter.getDefaultAdapter();
		}
		return _adapter;
	}

	/**
	 * This method will discover bluetooth device and based on device adress will find device
	 * 
	 * @param macAddress
	 * @param ctx
	 * @return true or flase
	 */
	public boolean findDevice(String macAddress, Context ctx) {
		BluetoothAdapter adapter = getBluetoothAdapter();

		// When Bluetooth is off, enabling is retried every 100 ms for up to 10 s; if it is still
		// off, the search fails.
		if (!adapter.isEnabled()) {
			adapter.enable();
			shouldContinue = true;
			Timer enableTimer = new Timer();
			enableTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					shouldContinue = false;
					Log.i("BT", "Timer time out (at enabling)");
				}
			}, 10000);
			while (shouldContinue && !adapter.isEnabled()) {
				adapter.enable();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
			if (!adapter.isEnabled()) {
				enableTimer.cancel();
				return false;
			}
			// we want to cancel the timer (if required)
			enableTimer.cancel();
		}

		// Both receivers are registered before discovery starts so no found or finished broadcast
		// is missed.
		scanReceiver = new ScanStatusReceiver();
		ctx.registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		devReceiver = new DeviceFilteredReceiver(macAddress);
		ctx.registerReceiver(devReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		scanOver = false;

		// A discovery that does not start sends no finished broadcast, so there is nothing to wait for.
		if (!adapter.startDiscovery()) {
			scanOver = true;
		}
		// Blocks until the discovery-finished broadcast sets scanOver. Receivers registered this
		// way run on the main thread, so calling this from the main thread would never return.
		synchronized (synchronizer) {
			try {
				while (!scanOver) {
					synchronizer.wait();
				}
			} catch (InterruptedException e) {
			}
		}

		// un-register and reset
		ctx.unregisterReceiver(devReceiver);
		ctx.unregisterReceiver(scanReceiver);
		devReceiver = null;
		scanReceiver = null;
		getBluetoothAdapter().cancelDiscovery();
		// device is set by DeviceFilteredReceiver; one found by an earlier call also counts.
		return device != null;
	}

	/**
	 * This method is used to pair discovered device with mobile device
	 * 
	 * @param ctx
	 * @param macAddress
	 * @param pinCode
	 * @return true or flase
	 */
	public boolean pairWithDevice(Context ctx, String macAddress, String pinCode) {

		// Reuses the device from findDevice; otherwise it is built from the MAC address.
		if (device == null) {

			BluetoothAdapter adapter = getBluetoothAdapter();
			if (!adapter.isEnabled()) {
				adapter.enable();
				// Waits up to 10 s, as findDevice does, for Bluetooth to come on.
				for (int i = 0; i < 100 && !adapter.isEnabled(); i++) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
				if (!adapter.isEnabled()) {
					return false;
				}
			}
			device = adapter.getRemoteDevice(macAddress);
		}

		// attempts counts down from 10 and the loop runs while it is at least 0, so at most 11
		// tries, also bounded by the 20 s timer.
		int attempts = 10;
		shouldContinuePairing = true;
		final Object mutex = new Object();
		// The PIN receiver is registered only for a device not yet bonded.
		if (!isDeviceAlreadyPaired(macAddress)) {
			pairReceiver = new PairingRequestReceiver(macAddress, pinCode);
			ctx.registerReceiver(pairReceiver, new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST));
		}

		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				synchronized (mutex) {
					shouldContinuePairing = false;
				}
				Log.i("BT", "Timer time out at pairing");
			}
		}, 20 * 1000);

		do {
			try {
				// The hidden createRfcommSocket is reached by reflection to open RFCOMM channel 1
				// directly.
				Method method = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
				socket = (BluetoothSocket) method.invoke(device, 1);
				socket.connect();
				is = socket.getInputStream();
				os = socket.getOutputStream();
			} catch (Exception ex) {
				Log.e("Exception", "Exception pairing with device : " + ex);
				try {
					socket.close();
					socket = null;
				} catch (Exception e) {
				}
			}
			attempts--;
			// The timeout is checked only after a try, so a connect already in progress runs to
			// its end.
			synchronized (mutex) {
				if (!shouldContinuePairing) {
					break;
				}
			}
		} while ((socket == null || is == null || os == null) && attempts >= 0);

		if (timer != null) {
			timer.cancel();
			timer = null;
		}

		if (pairReceiver != null) {
			ctx.unregisterReceiver(pairReceiver);
			pairReceiver = null;
		}

		// Success needs the socket and both streams.
		return (socket != null && is != null && os != null);
	}

	/**
	 * This method will disconnect bluetooth device
	 * 
	 * @return true or false
	 */
	public boolean disconnect() {
		// Returns true only if every close succeeded; an exception leaves the remaining fields
		// unchanged.
		boolean result = false;
		try {
			if (socket != null) {
				socket.close();
				socket = null;
			}

			if (is != null) {
				is.close();
				is = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}
			result = true;
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Check if device paired or not
	 * 
	 * @param macAddress
	 * @return true if the device is already bonded
	 */
	private boolean isDeviceAlreadyPaired(String macAddress) {
		Set<BluetoothDevice> devices = getBluetoothAdapter().getBondedDevices();
		for (BluetoothDevice dev : devices) {
			if (dev.getAddress().equals(macAddress)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * get bluetooth input stream
	 * 
	 * @return input stream
	 */
	public InputStream getBluetoothInputStream() {
		// Streams are handed out only while a socket is held.
		return socket != null ? is : null;
	}

	/**
	 * get bluetooth output stream
	 * 
	 * @return outputStream
	 */
	public OutputStream getBluetoothOutputStream() {
		return socket != null ? os : null;
	}

	public BluetoothSocket getBluetoothSocket() {
		return socket;
	}

	public BluetoothDevice getBluetoothDevice() {
		return device;
	}

	/**
	 * DeviceFilteredReceiver class inherits BroadcastReceiver class
	 */
	private class DeviceFilteredReceiver extends BroadcastReceiver {

		private String macAddress;

		/**
		 * DeviceFilteredReceiver Constractor
		 * 
		 * @param macAddress
		 */
		public DeviceFilteredReceiver(String macAddress) {
			this.macAddress = macAddress;
		}

		/**
		 * onReceiver get Bluetooth Device from intent and cancel bluetooth discovery if macAddress gets matched
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			Log.i("onReceive", "onReceive device : " + dev.getAddress());
			if (dev.getAddress().equals(macAddress)) {
				device = dev;
				// Cancelling discovery sends the finished broadcast, which wakes findDevice early.
				_adapter.cancelDiscovery();
			}
		}

	}

	/**
	 * ScanStatusReceiver class extends BroadcastReceiver class
	 */
	private class ScanStatusReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.i("ScanStatusReceiver", "onReceive Action : " + action);
			// scanOver is set under the same lock findDevice waits on, so the change is seen.
			synchronized (synchronizer) {
				scanOver = true;
				synchronizer.notifyAll();
			}

		}
	}

	/**
	 *  PairingRequestReceiver class extends BroadcastReceiver
	 */
	private class PairingRequestReceiver extends BroadcastReceiver {

		private String mac;
		private String pairCode;

		public PairingRequestReceiver(String mac, String pairCode) {
			this.mac = mac;
			this.pairCode = pairCode;
		}

		@Override
		public void onReceive(Context context, Intent intent) {

			try {
				BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// The address is matched ignoring case here, unlike the exact match used while
				// discovering.
				if (bluetoothDevice.getAddress().equalsIgnoreCase(mac)) {

					Class deviceClass = bluetoothDevice.getClass();
					// The PIN is passed as its UTF-8 bytes through the hidden setPin method; any
					// failure is ignored.
					deviceClass.getMethod("setPin", byte[].class).invoke(bluetoothDevice, pairCode.getBytes("UTF-8"));
					deviceClass.getMethod("setPairingConfirmation", boolean.class).invoke(device, true);
					deviceClass.getMethod("cancelPairingUserInput", boolean.class).invoke(device);
					Log.d("AndroidBluetoothManager", "Bluetooth Manager setPin");
				}

			} catch (Exception e) {
			}

		}
	}

}
