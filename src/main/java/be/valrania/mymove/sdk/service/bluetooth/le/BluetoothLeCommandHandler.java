/*
 * Sends one string to a BLE device as protocol frames, one write at a time, and feeds longer
 * notified values to the parser. writeData builds the frame queue and writes its head. Each short
 * value seen in onWriteResponse acknowledges that head, which is then removed so the next frame is
 * written, until the queue is empty.
 */
package be.valrania.mymove.sdk.service.bluetooth.le;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.os.Build;
import android.util.Log;

import be.valrania.mymove.sdk.service.bluetooth.le.service.CharacteristicKeyzee;

import java.util.NoSuchElementException;
import java.util.concurrent.LinkedBlockingQueue;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothLeCommandHandler {
	private static final String TAG = BluetoothLeCommandHandler.class
			.getSimpleName();
	private CharacteristicKeyzee writer;
	private CharacteristicKeyzee notifier;
	private String data;
	private boolean commandSent;
	private boolean commandResponseReceive;
	private HProtParser mHProtParser = new HProtParser();
	private int numberOfFrameSent = 0;
	private int numberOfCommandSent = 0;
	/**
	 * The head stays in the queue until it is acknowledged, so it is always the frame in flight.
	 */
	private LinkedBlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();

	public BluetoothLeCommandHandler(CharacteristicKeyzee writer,
			CharacteristicKeyzee notifier, String data) {
		this.writer = writer;
		this.notifier = notifier;
		this.data = data;
		// The single-command constructor sets the command count to 1.
		numberOfCommandSent = 1;

	}

	public BluetoothLeCommandHandler(CharacteristicKeyzee writer,	CharacteristicKeyzee notifier, String data, int numberOfCommandSent) {
		this.numberOfCommandSent = numberOfCommandSent;
		this.notifier = notifier;
		this.writer = writer;
		this.data = data;
	}
	public void writeData(BluetoothGatt bluetoothGatt) {

		// Replaces any earlier queue; String.getBytes encodes with the platform default charset.
		frames = mHProtParser.prepareQueue(data.getBytes());

		sendNextFrameToDevice(bluetoothGatt);

	}


	public void onWriteResponse(BluetoothGatt bluetoothGatt) {

		Log.d(TAG, "onWriteResponse:  data receive ");
			// A value shorter than 3 bytes counts as the acknowledgement for the frame at the head
			// of the queue; anything longer, a last consecutive frame of one data byte included,
			// goes to the parser.
			byte[] data = notifier.getGattCharacteristic().getValue();
		
			// Check if the data received is the response from last write
			if (data.length < 3) {
				Log.d(TAG, "Data receive is validation from last write");

				numberOfFrameSent++;

				// remove throws NoSuchElementException if the queue is already empty, for example
				// when an acknowledgement arrives after the last frame.
				frames.remove();
				sendNextFrameToDevice(bluetoothGatt);

			} else {
				Log.d(TAG, "onDataChanged() Response from remote device");
				mHProtParser.reconstructFrame(data);
			
			}
		
	}

	public boolean sendNextFrameToDevice(BluetoothGatt bluetoothGatt) throws NoSuchElementException {
			
				// Uses peek, not poll, so a frame leaves the queue only when acknowledged; returns
				// false once every frame has been acknowledged.
				byte[] peek = frames.peek();

			if (peek == null) {
					System.out.println();
					return false;
				}
				writer.writeValue(peek);
				bluetoothGatt.writeCharacteristic(writer.getGattCharacteristic());
				return true;
			
		
	}

	public boolean isCommandSent() {
		return commandSent;
	}

	public boolean isCommandResponseReceive() {
		return commandResponseReceive;
	}


}
