/*
 * STAND-IN, NOT THE REAL THING: a car box (the Bluetooth module in the car) for tests under
 * Robolectric. It keeps its files in memory and answers the command lines the app sends, in the
 * answer format DataWriterImpl reads. Register its two shadows with
 * @Config(shadows = {CarBox.Socket.class, CarBox.Radio.class}).
 */
package stubs.box;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.joda.time.format.DateTimeFormat;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class CarBox {

    /** The one box the phone can reach, null when none. */
    private static CarBox inRange;

    private final String mac;
    private final Map<String, String> files = new HashMap<>();
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private int refusal;
    private BlockingQueue<Integer> toPhone;
    private final StringBuilder line = new StringBuilder();
    private String uploadName;
    private StringBuilder upload;
    private int uploadLeft;

    /** @param mac upper-case, as Android gives it */
    public CarBox(String mac) {
        this.mac = mac;
    }

    public void comeInRange() {
        inRange = this;
    }

    public static void leaveRange() {
        inRange = null;
    }

    /** From now on the box refuses keys with this code (0: accepts them). */
    public void refuseKeys(int code) {
        refusal = code;
    }

    /** The command lines received, without their line end. */
    public List<String> log() {
        return log;
    }

    public synchronized String file(String name) {
        return files.get(name);
    }

    private synchronized void link(BlockingQueue<Integer> toPhone) {
        this.toPhone = toPhone;
        line.setLength(0);
        uploadLeft = 0;
    }

    private synchronized void receive(int b) {
        if (uploadLeft > 0) {
            upload.append((char) b);
            if (--uploadLeft == 0) {
                files.put(uploadName, upload.toString());
                send("OK\r\n");
            }
            return;
        }
        line.append((char) b);
        if (b == '\n') {
            String command = line.toString().trim();
            line.setLength(0);
            log.add(command);
            answer(command);
        }
    }

    private void answer(String command) {
        String name = command.length() > 2 ? command.substring(2) : "";
        if (command.startsWith("Xz") || command.startsWith("Xa")) {
            send(refusal == 0 ? "OK\r\n" : "ERR " + refusal + "\r\n");
        } else if (command.equals("D")) {
            send(DateTimeFormat.forPattern("HH:mm:ss dd/MM/yyyy").withZoneUTC().print(System.currentTimeMillis()) + "\r\n");
        } else if (command.equals("G")) {
            // fix, latitude and longitude times 100000, altitude, speed, satellites
            send("1 5084503 435172 60 0 7\r\n");
        } else if (command.equals("GD")) {
            send("12.5\r\n");
        } else if (command.startsWith("OJ")) {
            String content = files.get(name);
            send(content == null ? "ERR 4250\r\n" : content.length() + "\r\n" + content);
        } else if (command.startsWith("OB")) {
            uploadLeft = Integer.parseInt(command.substring(2, 8));
            uploadName = command.substring(8);
            upload = new StringBuilder();
            send("#");
        } else if (command.startsWith("OR")) {
            send(files.remove(name) == null ? "ERR 4250\r\n" : "OK\r\n");
        } else if (command.startsWith("OV")) {
            String[] names = name.split(" ");
            String content = files.remove(names[0]);
            if (content != null) {
                files.put(names[1], content);
            }
            send(content == null ? "ERR 4250\r\n" : "OK\r\n");
        } else if (!command.startsWith("JS") && !command.equals("JX")) {
            // CO, CO,CI, key functions and stage commands: one line per element
            for (int i = command.split(",").length; i > 0; i--) {
                send("OK\r\n");
            }
        }
    }

    private void send(String text) {
        for (char c : text.toCharArray()) {
            toPhone.add((int) c);
        }
    }

    /** The phone's socket: its streams lead to the box in range, if any when it connects. */
    @Implements(BluetoothSocket.class)
    public static class Socket extends ShadowBluetoothSocket {
        private final BlockingQueue<Integer> fromBox = new LinkedBlockingQueue<>();
        private volatile CarBox box;

        @Implementation
        @Override
        protected void connect() throws IOException {
            // Connects to whatever box is in range and ignores which remote device the socket was
            // made for, unlike Android, where connect reaches only that device.
            box = inRange;
            if (box == null) {
                throw new IOException("no car box in range");
            }
            box.link(fromBox);
        }

        @Implementation
        @Override
        protected InputStream getInputStream() {
            return new InputStream() {
                @Override
                public int read() throws IOException {
                    try {
                        return fromBox.take();
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }

                @Override
                public int available() {
                    return fromBox.size();
                }
            };
        }

        @Implementation
        @Override
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    CarBox to = box;
                    if (to == null) {
                        throw new IOException("socket closed");
                    }
                    to.receive(b & 0xFF);
                }
            };
        }

        @Implementation
        @Override
        protected void close() {
            // Close only unlinks the box, so a read on the input stream keeps blocking on the
            // queue, whereas on a closed Android socket a blocked read throws IOException.
            box = null;
        }
    }

    /** The phone's adapter: a discovery finds the box in range, as the air would tell. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {

        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            // The discovery broadcasts are sent at once inside this call, and
            // ACTION_DISCOVERY_FINISHED is never sent, unlike Android, which reports them
            // asynchronously and ends discovery with that broadcast.
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
            if (inRange != null) {
                Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
                found.putExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(inRange.mac));
                RuntimeEnvironment.getApplication().sendBroadcast(found);
            }
            return started;
        }
    }
}
