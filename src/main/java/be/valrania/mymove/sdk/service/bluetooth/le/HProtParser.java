/*
 * Splits an outgoing byte array into a queue of frames and reassembles incoming frames into one
 * buffer. A first frame holds a marker byte 0, a header byte, a two-byte big-endian total length,
 * up to 15 data bytes and an XOR check byte. Each consecutive frame holds its number, up to 18
 * data bytes and a check byte. reconstructFrame keeps tempFrameLength and tempFrameData between
 * calls, so a first frame must arrive before the consecutive frames that fill its buffer.
 */
package be.valrania.mymove.sdk.service.bluetooth.le;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

@SuppressLint("NewApi")
public class HProtParser {

	private static final String TAG = HProtParser.class.getSimpleName();
	private static final int MAX_DATA_SIZE = 4605;

	/**
	 * With its 5 framing bytes a first frame is at most 20 bytes; a consecutive frame with its 2
	 * framing bytes is also at most 20.
	 */
	private static final int MAX_FIRST_FRAME_DATA = 15;
	private static final int MAX_CONSECUTIVE_FRAME_DATA = 18;
	private static final int MAX_FRAME_NUMBER = 255;
	private static final int DATA_POSITION_CONSECUTIVE_FRAME = 1;
	/**
	 * Offsets of the data after the number byte and after marker, header and length bytes;
	 * DATA_POSITION_CONSECUTIVE_FRAME - 1 also indexes byte 0, the marker or frame number.
	 */
	private static final int DATA_POSITION_FIRST_FRAME = 4;
	/**
	 * Consecutive frames are numbered from 1, so byte 0 tells a first frame apart.
	 */
	public static final byte SINGLE_FRAME = 0;
	public static final byte KO_FRAME = -1;

	private int tempFrameLength = 0,numberOfFrameToSend = 0;

	/**
	 * Sized from the first frame's length field; null before any first frame and after a rejected
	 * one.
	 */
	private byte[] tempFrameData;

	/**
	 * With mReceiver these give header byte 0x01: receiver 0 in the high nibble, usage 1 in the
	 * low nibble.
	 */
	private Usage mUsage = Usage.KEYZEE_BOX;
	private Receiver mReceiver = Receiver.OBU_KZBOX;

	/**
	 * Build a frame queue according to the protocol.
	 * 
	 * @param data
	 *            bytes to send
	 * @return the frames to send
	 * 
	 * @throws IllegalArgumentException
	 *             if {@link HProtParser#MAX_DATA_SIZE} or
	 *             {@link HProtParser#MAX_FRAME_NUMBER} is exceeded.
	 */
	public LinkedBlockingQueue<byte[]> prepareQueue(byte[] data) {
		Log.v(TAG, "prepareQueue()");
		LinkedBlockingQueue<byte[]> frameQueue = new LinkedBlockingQueue<byte[]>();

		// Example with 50 bytes: the first frame takes bytes 0-14, and (50 - 15) / 18 = 1 full
		// frame takes bytes 15-32. The remaining 35 % 18 = 17 bytes go into frame 2, so
		// numberOfFrameToSend becomes 3.
		if (data.length > MAX_FIRST_FRAME_DATA) {
			// Check data size
			if (data.length > MAX_DATA_SIZE) {

				throw new IllegalArgumentException(
						"data length exceed 4605 Byte");
			}

			// Build first frame
			byte[] firstFrame = buildFirstFrame(
					Arrays.copyOfRange(data, 0, MAX_FIRST_FRAME_DATA),
					data.length);
			// The first frame carries the whole message length, not 15, so the receiver can size
			// its buffer.
			frameQueue.add(firstFrame);

			// Determine the number of consecutive frame needed
			int numberOfConsecutiveFrameNeeded = (data.length - MAX_FIRST_FRAME_DATA)
					/ MAX_CONSECUTIVE_FRAME_DATA;

			// Check the number of frame
			if ((numberOfConsecutiveFrameNeeded + 1) > MAX_FRAME_NUMBER) {
				// Example: 4604 bytes give (4604 - 15) / 18 = 254 full frames plus a 17-byte frame
				// numbered 255, so both checks pass.
				throw new IllegalArgumentException(
						"Number of consecutive frame exceed 255");
			}

			// Compute the length of the last packet
			int lastFrameLength = (data.length - MAX_FIRST_FRAME_DATA)
					% MAX_CONSECUTIVE_FRAME_DATA;

			Log.d(TAG,
					"prepareQueue() Number of consecutive frame to build: "
							+ numberOfConsecutiveFrameNeeded);

			// Build consecutive frame and add it to the frame array
			for (int i = 0; i < numberOfConsecutiveFrameNeeded; i++) {
				// Frame i + 1 takes the 18 bytes starting at 15 + i * 18.
				byte[] consecutiveFrame = buildConsecutiveFrame(i + 1,
						Arrays.copyOfRange(data, (i * MAX_CONSECUTIVE_FRAME_DATA)
								+ MAX_FIRST_FRAME_DATA, (i * MAX_CONSECUTIVE_FRAME_DATA)
								+ MAX_FIRST_FRAME_DATA + MAX_CONSECUTIVE_FRAME_DATA));
				frameQueue.add(consecutiveFrame);
			}
			// Counts the first frame and the full frames, plus one when a partial frame follows;
			// with a remainder of 0 the last full frame ends the message.
			numberOfFrameToSend = numberOfConsecutiveFrameNeeded + 1;

			if (lastFrameLength > 0)
				numberOfFrameToSend++;
			// Check if it has still one frame to build
			if (lastFrameLength > 0) {

				byte[] lastConsecutiveFrame = buildConsecutiveFrame(
						numberOfConsecutiveFrameNeeded + 1, Arrays
								.copyOfRange(data, numberOfConsecutiveFrameNeeded
										* MAX_CONSECUTIVE_FRAME_DATA
										+ MAX_FIRST_FRAME_DATA,
								(numberOfConsecutiveFrameNeeded
										* MAX_CONSECUTIVE_FRAME_DATA)
										+ MAX_FIRST_FRAME_DATA + lastFrameLength));
				frameQueue.add(lastConsecutiveFrame);

			}
			return frameQueue;
		}
		// Up to 15 bytes fit in one first frame; an empty array still yields a 5-byte frame.
		frameQueue.add(buildFirstFrame(data, data.length));

		return frameQueue;
	}

	/**
	 * Reconstruct the frame received.
	 * 
	 * @param data
	 *            frame received
	 * @return true if the frame is completed, otherwise false
	 */
	public boolean reconstructFrame(byte[] data) {
		boolean isFrameCompleted = false;

		Log.v(TAG, "reconstructFrame()");

		if (data == null || data.length == 0) {
			// Empty frame, do nothing
		} else {
			// The check byte is the XOR of every byte before it. A mismatch is only logged, and
			// the frame is still used.
			int LRCComputed = (calculateLRC(getDataFromFrame(data,
					data.length - 1, 0))) & 0x000000FF;
			int LRCReceived = (data[data.length - 1] & 0x000000FF);

			if (LRCComputed != LRCReceived) {
				Log.e(TAG, "reconstructFrame() LRC does not match, given: "
						+ LRCReceived + ", calculated: " + LRCComputed);
			}

			// 0 opens a new message; any other value is the number of a consecutive frame.
			switch (data[DATA_POSITION_CONSECUTIVE_FRAME-1]) {
			case SINGLE_FRAME:
				// First frame received
				if (data.length < DATA_POSITION_FIRST_FRAME) {
					Log.e(TAG, "reconstructFrame() First frame too short: "
							+ data.length);
					tempFrameData = null;
					tempFrameLength = 0;
					return false;
				}
				// Get length of the buffer
				tempFrameLength = TypeConverter.byteArrayToInt(Arrays
						.copyOfRange(data, 2, 4));
				if (tempFrameLength < 0) {
					Log.e(TAG, "reconstructFrame() Invalid frame length: "
							+ tempFrameLength);
					tempFrameData = null;
					tempFrameLength = 0;
					return false;
				}
				// Allocate buffer size
				tempFrameData = new byte[tempFrameLength];
				Log.d(TAG,
						"reconstructFrame() First frame received with length: "
								+ tempFrameLength);

				// A first frame carries at most 15 data bytes even when the announced length is
				// larger. The copy is bounds-checked against both arrays before System.arraycopy
				// could throw.
				int firstCopyLength = tempFrameLength > MAX_FIRST_FRAME_DATA
						? MAX_FIRST_FRAME_DATA : tempFrameLength;
				if (!isCopyInBounds(data, DATA_POSITION_FIRST_FRAME,
						firstCopyLength, 0)) {
					Log.e(TAG, "reconstructFrame() First frame length does not match its content");
					tempFrameData = null;
					tempFrameLength = 0;
					return false;
				}

				if (tempFrameLength > MAX_FIRST_FRAME_DATA) {
					// Copy data in temp frame
					System.arraycopy(
							getDataFromFrame(data,
									MAX_FIRST_FRAME_DATA,
									DATA_POSITION_FIRST_FRAME), 0,
							tempFrameData, 0, MAX_FIRST_FRAME_DATA);
				} else {
					// This is the last expected frame
					// Copy data in temp frame
					System.arraycopy(
							getDataFromFrame(data,
									tempFrameLength,
									DATA_POSITION_FIRST_FRAME), 0, tempFrameData, 0,
							(tempFrameLength & 0x000000FF));
					// A message of 15 bytes or fewer needs no consecutive frames, so it completes
					// here; the 0xFF mask leaves such lengths unchanged.
					isFrameCompleted = true;
				}
				break;

			default:
				// Example with tempFrameLength 50: frame 1 starts at 15 and, since 1 * 18 + 15 =
				// 33 < 50, copies 18 bytes. Frame 2 starts at 33; 51 is not below 50, so it is
				// last and copies 50 - 33 = 17 bytes.
				int frameNumber = (data[DATA_POSITION_CONSECUTIVE_FRAME-1] & 0x000000FF);
				// Get the start position in the temp frame buffer
				int startPosition = ((frameNumber - 1) * MAX_CONSECUTIVE_FRAME_DATA)
						+ MAX_FIRST_FRAME_DATA;
				Log.d(TAG, "reconstructFrame() Consecutive frame number: "
						+ frameNumber + " received, length expected: "
						+ tempFrameLength + ", position: "
						+ ((frameNumber * MAX_CONSECUTIVE_FRAME_DATA) + MAX_FIRST_FRAME_DATA));

				// This is the last frame expected ?
				if ((frameNumber * MAX_CONSECUTIVE_FRAME_DATA) + MAX_FIRST_FRAME_DATA < tempFrameLength) {
					// Without an earlier first frame tempFrameData is null, so this check fails
					// and the frame is dropped with the state untouched.
					if (!isCopyInBounds(data, DATA_POSITION_CONSECUTIVE_FRAME,
							MAX_CONSECUTIVE_FRAME_DATA, startPosition)) {
						Log.e(TAG, "reconstructFrame() Consecutive frame " + frameNumber
								+ " does not fit the expected frame");
						return false;
					}
					// Copy data in temp frame
					System.arraycopy(
							getDataFromFrame(data,
									MAX_CONSECUTIVE_FRAME_DATA,
									DATA_POSITION_CONSECUTIVE_FRAME), 0,
							tempFrameData, startPosition,
							MAX_CONSECUTIVE_FRAME_DATA);
				} else {
					// A frame number past the message gives a negative length here, which the
					// bounds check rejects.
					int finalPacketLength = tempFrameLength
							- startPosition;
					Log.d(TAG,
							"reconstructFrame() This is the last frame expected, length: "
									+ finalPacketLength);
					if (!isCopyInBounds(data, DATA_POSITION_CONSECUTIVE_FRAME,
							finalPacketLength, startPosition)) {
						Log.e(TAG, "reconstructFrame() Last frame " + frameNumber
								+ " does not fit the expected frame");
						return false;
					}
					// Copy data in temp frame
					System.arraycopy(
							getDataFromFrame(data,
									finalPacketLength,
									DATA_POSITION_CONSECUTIVE_FRAME), 0, tempFrameData,
							startPosition, finalPacketLength);
					isFrameCompleted = true;
				}
				break;
			}
		}
		// True only when the final piece was copied; the assembled bytes stay in tempFrameData.
		return isFrameCompleted;
	}

	public int getNumberOfFrameToSend() {

		return this.numberOfFrameToSend;

	}

	/**
	 * Returns null for more than 15 data bytes. dataLength is the whole message length, which can
	 * exceed data.length.
	 */
	private byte[] buildFirstFrame(byte[] data, int dataLength) {
		if (data.length > MAX_FIRST_FRAME_DATA) {
			Log.e(TAG, "buildFirstFrame() data length exceed 15 Byte");

			return null;
		}

		// Build header
		byte headerByte = buildHeader(mReceiver, mUsage);
		byte[] headerByteArray = new byte[2];
		// Index 0 stays 0, the SINGLE_FRAME marker.
		headerByteArray[1] = headerByte;

		// Build length
		byte[] lengthByteArray = intToByteArray(dataLength);

		// Build final frame
		byte[] resultFrame = new byte[data.length + 5];
		System.arraycopy(headerByteArray, 0, resultFrame, 0, 2);
		// Only the two low bytes of the big-endian int are copied; MAX_DATA_SIZE keeps lengths
		// from prepareQueue below 65536.
		System.arraycopy(lengthByteArray, 2, resultFrame, 2, 2);
		System.arraycopy(data, 0, resultFrame, 4, data.length);

		// Build LRC
		byte[] LRCByteArray = new byte[1];
		// The last slot is still 0 here and XOR with 0 changes nothing, so this equals the XOR of
		// the preceding bytes, as reconstructFrame recomputes it.
		byte LRCByte = calculateLRC(resultFrame);
		LRCByteArray[0] = LRCByte;
		System.arraycopy(LRCByteArray, 0, resultFrame, data.length + 4, 1);

		Log.v(TAG, "buildFirstFrame() First frame to send: "
				+ TypeConverter.byteArrayToHexString(resultFrame));

		return resultFrame;
	}

	private byte[] buildConsecutiveFrame(int frameNumber, byte[] data) {

		byte[] resultFrame = new byte[data.length + 1 + 1];
		byte[] frameNumberArray = new byte[1];
		// Keeps the low 8 bits; prepareQueue's count check keeps the numbers it passes between 1
		// and 255.
		frameNumberArray[0] = (byte) (frameNumber & 0x00FF);

		System.arraycopy(frameNumberArray, 0, resultFrame, 0, 1);
		System.arraycopy(data, 0, resultFrame, 1, data.length);

		// Build LRC
		byte[] LRCByteArray = new byte[1];
		byte LRCByte = calculateLRC(resultFrame);
		LRCByteArray[0] = LRCByte;
		System.arraycopy(LRCByteArray, 0, resultFrame, data.length + 1, 1);

		Log.v(TAG, "buildConsecutiveFrame() number " + frameNumber
				+ ", Constructed: "
				+ TypeConverter.byteArrayToHexString(resultFrame));

		return resultFrame;
	}

	private boolean isCopyInBounds(byte[] frame, int startPosition, int length,
			int destPosition) {
		return tempFrameData != null && length >= 0 && startPosition >= 0
				&& destPosition >= 0
				&& startPosition + length <= frame.length
				&& destPosition + length <= tempFrameData.length;
	}

	/**
	 * Copies length bytes from startPosition; a range outside either array makes System.arraycopy
	 * throw IndexOutOfBoundsException.
	 */
	private byte[] getDataFromFrame(byte[] frame, int length, int startPosition ) {
		byte[] data = new byte[length];

		System.arraycopy(frame, startPosition, data, 0, length);

		return data;
	}

	/**
	 * Example: SCREEN (8) with OBD_LEARNING (2) gives 0x82.
	 */
	private byte buildHeader(Receiver receiver, Usage usage) {
		return (byte) ((receiver.getValue() << 4) | usage.getValue());
	}

	/**
	 * XOR of all bytes; an empty array gives 0.
	 */
	private byte calculateLRC(byte[] data) {
		Log.v(TAG,
				"calculateLRC() for data: "
						+ TypeConverter.byteArrayToHexString(data));

		byte LRCByte = 0;

		for (byte aData : data) {
			LRCByte = (byte) (LRCByte ^ aData);
		}
		return LRCByte;
	}

	/**
	 * Big-endian decode of 1 to 4 bytes, for example {0x01, 0x02} gives 258. Longer arrays reach
	 * the last branch and use only the first byte, and an empty array throws.
	 */
	private int byteArrayToInt(byte[] bytearray) {

		int res;
		if (bytearray.length == 4) {
			res = ((bytearray[3] & 0xFF) | (bytearray[2] & 0xFF) << 8
					| (bytearray[1] & 0xFF) << 16 | (bytearray[0] & 0xFF) << 24);
		} else {
			if (bytearray.length == 3) {
				res = ((bytearray[2] & 0xFF) | (bytearray[1] & 0xFF) << 8 | (bytearray[0] & 0xFF) << 16);
			} else {
				if (bytearray.length == 2) {
					res = ((bytearray[1] & 0xFF) | (bytearray[0] & 0xFF) << 8);
				} else {
					res = (bytearray[0] & 0xFF);
				}
			}
		}
		return res;
	}

	/**
	 * Big-endian: 50 becomes 00 00 00 32.
	 */
	private byte[] intToByteArray(int i) {
		byte[] result = new byte[4];

		result[0] = (byte) ((i >> 24) & 0xFF);
		result[1] = (byte) ((i >> 16) & 0xFF);
		result[2] = (byte) ((i >> 8) & 0xFF);
		result[3] = (byte) (i & 0xFF);

		return result;
	}

	public interface FrameCompleted {
		public void onFrameCompleted(byte[] frame);
	}

	public enum Usage {
		REFLASH(0),
		KEYZEE_BOX(1),
		OBD_LEARNING(2),
		;

		private final int value;

		private Usage(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public enum Receiver {
		OBU_KZBOX(0), MODEM(1), NFC_EXT_1(2), NFC_EXT_2(3), NFC_EXT_3(4), NFC_EXT_4(
				5), NFC_EXT_5(6), NFC_EXT_6(7), SCREEN(8), ;

		private final int value;

		private Receiver(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

}
