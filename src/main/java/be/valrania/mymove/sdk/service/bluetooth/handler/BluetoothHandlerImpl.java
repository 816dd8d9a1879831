package be.valrania.mymove.sdk.service.bluetooth.handler;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import be.valrania.mymove.sdk.utils.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * Serial link over an RFCOMM socket. Reads poll available() in 25 ms steps instead of blocking on
 * the stream.
 */
public final class BluetoothHandlerImpl extends DeviceHandler {

	private static final String TAG = BluetoothHandlerImpl.class
			.getSimpleName();
	private InputStream in;
	private OutputStream out;
	private BluetoothSocket sock;

	public BluetoothHandlerImpl(BluetoothDevice btDevice) {
		super(btDevice);
	}

	@Override
	public boolean isConnected() {
		// Connected only while the socket and both streams are set; disconnect clears all three.
		return sock != null && in != null && out != null;
	}

	@Override
	public void disconnect() {
		// Each close is tried on its own so one failure does not stop the others.
		try {
			sock.close();
		} catch (Exception e) {
		}

		try {
			out.close();
		} catch (Exception e) {
		}

		try {
			in.close();
		} catch (Exception e) {
		}
		// The device is cleared too, so this handler cannot open a new connection afterwards.
		this.device = null;
		this.sock = null;
		this.in = null;
		this.out = null;
	}

	public boolean connection(boolean fetch) throws Exception {

		// Nothing is reopened when already connected. The method never returns false; failures
		// surface as exceptions.
		if (!isConnected()) {
			if (fetch) {
				// Service-record lookup by the well-known Serial Port Profile UUID.
				final UUID MY_UUID = UUID
						.fromString("00001101-0000-1000-8000-00805f9b34fb");
				sock = device.createRfcommSocketToServiceRecord(MY_UUID);

			} else {
				// Hidden API: open an RFCOMM socket directly on channel 1
				Method method = device.getClass().getMethod(
						"createRfcommSocket", new Class[] { int.class });

				sock = (BluetoothSocket) method
						.invoke(device, Integer.valueOf(1));
			}

			// connect() blocks until the link is up or fails; the streams are taken only
			// afterwards. A socket that fails to connect is closed before the failure is passed on.
			try {
				sock.connect();
			} catch (IOException e) {
				sock.close();
				throw e;
			}
			in = sock.getInputStream();
			out = sock.getOutputStream();
		}

		return true;

	}

	@Override
	public boolean doCommand(String cmd) {
		try {

			Log.i(TAG, cmd);
			btWriteCommand(cmd);

			return true;
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return false;

	}

	@Override
	public String doCommandAndRead(String cmd) {
		try {

			Log.i(TAG, cmd);
			btWriteCommand(cmd);
			return readLine();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return null;

	}

	@Override
	public String doCommandAndRead(String cmd, int nbrCommande) {
		try {

			Log.i(TAG, cmd);
			btWriteCommand(cmd);
			StringBuffer res = new StringBuffer();

			for (int i = 0; i < nbrCommande; i++) {
				res.append(readLine());
			}

			return res.toString();

		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}

		return null;

	}

	/**
	 * on clean avant d envoie la donne
	 * 
	 * @param cmd
	 * @throws IOException
	 */
	private void btWriteCommand(String cmd) throws IOException {
		// Draining first means the following read sees only the reply to this command.
		clean();
		btWriteString(cmd);
	}

	private void btWriteString(String s) throws IOException {
		// getBytes() uses the platform default charset.
		btWriteBuf(s.getBytes());
	}

	private void btWriteBuf(byte[] buf) throws IOException {
		out.write(buf);
	}

	/*
	 * Reads until a newline that follows at least one other character, or
	 * until readOne() times out.
	 */

	@Override
	public String readLine() {
		// Each byte maps to one char. Leading newlines are kept and the final '\n' is included, so
		// "\nOK\n" comes back whole; on timeout the partial text is returned.
		StringBuffer buffer = new StringBuffer(512);
		int last = 0;
		char c;
		try {
			while (true) {
				int b = readOne();
				if (b == -1) {
					break;
				}
				c = (char) b;
				buffer.append(c);

				if (c == '\n') {
					if (last != 0) {
						break;
					}
				} else {
					last++;
				}
			}
		} catch (IOException e) {
			LogUtils.addException(e);

		}

		return buffer.toString();
	}

	@Override
	public String getStringFormatCommand(String value) {

		String res = null;

		try {
			StringBuilder strBuil;
			strBuil = new StringBuilder();

			strBuil.append(value);

			// Left-pad with zeros to 6 characters
			while (strBuil.length() < 6) {
				// insert(0, 0) adds the character '0': "42" becomes "000042"; strings of 6 or more
				// characters stay as they are.
				strBuil.insert(0, 0);
			}

			res = strBuil.toString();
		} catch (Exception e) {
		}
		return res;
	}

	@Override
	public synchronized String readString(int taille) throws IOException {
		StringBuffer b = new StringBuffer(taille);
		char c;
		for (int i = 0; i < taille; i++) {
			c = (char) readOne();
			b.append(c);
		}

		return b.toString();

	}

	/**
	 * Reads available data, stopping early once the text read equals compare.
	 * 
	 * @return the text read
	 * @throws IOException
	 */
	@Override
	public synchronized String readString(String compare) throws IOException {

		StringBuilder res = new StringBuilder();
		boolean isReadingLine = false;
		char c;

		// At most 100 iterations: up to 100 characters, with a 25 ms sleep on each idle one. Stops
		// early only when nothing more is waiting and the text equals compare exactly.
		for (int i = 0; i < 100; i++) {

			if (available()) {
				isReadingLine = true;
				c = (char) in.read();
				res.append(c);
			} else {
				if ((isReadingLine && res.toString().equals(compare))) {
					break;
				} else {
					sleep(25);
				}
			}

		}
		return res.toString();
	}

	/**
	 * Reads available data and checks whether it equals compare.
	 * 
	 * @return true if the text read equals compare
	 */
	@Override
	public synchronized boolean checkString(String compare) {

		StringBuilder res = new StringBuilder();
		boolean isReadingLine = false;
		char c;

		// Same loop as readString(String); false on timeout, mismatch or a read error.
		for (int i = 0; i < 100; i++) {
			try {
				if (available()) {
					isReadingLine = true;
					c = (char) in.read();
					res.append(c);
				} else {
					if ((isReadingLine && res.toString().equals(compare))) {
						return true;
					} else {
						sleep(25);
					}
				}

			} catch (Exception e) {
				Log.e(TAG, e.toString());
				break;
			}

		}
		return false;
	}

	/**
	 * Blocks up to about 2.5 seconds waiting for a single value to become available
	 * 
	 * @return value, or -1 if time elapsed
	 * @throws IOException
	 */
	@Override
	public synchronized int readOne() throws IOException {

		for (int i = 0; i < 100; i++) {

			if (available()) {

				return in.read();
			} else {

				sleep(25);
			}
		}
		return -1;
	}

	@Override
	public boolean available() throws IOException {
		if (in == null) {
			// After disconnect, callers get an IOException here rather than a
			// NullPointerException.
			throw new IOException("InputStream closed");
		}
		return in.available() > 0;
	}

	@Override
	public void clean() {
		try {
			boolean available = available();
			// read() is only called while bytes are waiting, so draining does not block.
			while (available) {
				in.read();
				available = available();
			}
		} catch (IOException e) {
			Log.e(TAG,e.toString());
		}
	}

}
