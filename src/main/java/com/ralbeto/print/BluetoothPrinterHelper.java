/*
 * Opens a Bluetooth RFCOMM link to a label printer and sends TSPL command text over it. connect
 * tries a fixed sequence of socket strategies and stops at the first that connects: channel 1 by
 * reflection, insecure channel 1, insecure and secure SPP, each other UUID the device reports,
 * then channels 2 and 3. finishConnect then stores the streams and sets the connected flag. The
 * print methods build TSPL jobs from the shared PrintSettings, encode them as ISO-8859-1 and hand
 * them to sendData, which writes in chunks. The print calls return false instead of throwing when
 * not connected or when a write fails, so connect must succeed first.
 */
package com.ralbeto.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothPrinterHelper {
    private static final String TAG = "BtPrinter";
    /**
     * Used by attempts 3 and 4, and skipped in the device UUID loop so SPP is not tried a third
     * time.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private BluetoothSocket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    /**
     * Set only by finishConnect and cleared by disconnect or by a failed write in sendData.
     */
    private boolean connected = false;
    private String deviceAddress;
    private String deviceName;
    /**
     * Defaults apply until setSettings is called. The passed object is held by reference, so later
     * changes to it affect the next printBarcode.
     */
    private UsbPrinterHelper.PrintSettings settings = new UsbPrinterHelper.PrintSettings();

    public void setSettings(UsbPrinterHelper.PrintSettings s) { settings = s; }
    /**
     * All three conditions must hold, so a socket the stack reports as dropped makes this false
     * even while the flag is still true.
     */
    public boolean isConnected() { return connected && socket != null && socket.isConnected(); }
    public String getDeviceAddress() { return deviceAddress; }
    public String getDeviceName() { return deviceName; }

    /**
     * Blocks for every attempt in turn, with a 200 ms pause before each connect. Waits 1000 ms
     * after each of the first four attempts and 500 ms after each later one. If nothing connects,
     * it throws a RuntimeException listing every failure.
     */
    public void connect(BluetoothDevice device) {
        String devName = safeGetName(device);
        String devAddr = device.getAddress();
        FileLogger.log("BT connect START: " + devAddr + " (" + devName + ")");

        // Tearing down any previous link first means a failed connect leaves the helper
        // disconnected rather than still on the old device. Discovery is cancelled because an
        // ongoing scan slows RFCOMM connects.
        disconnect();
        try { BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter(); if (a != null) a.cancelDiscovery(); } catch (Exception ignored) {}

        // Collects one line per failed attempt for the final exception message.
        StringBuilder log = new StringBuilder();

        // 1. rfcomm ch1
        try {
            FileLogger.log("Attempt 1: reflection createRfcommSocket(1)");
            // The method is looked up by reflection. A missing method, an invocation error or a
            // connect failure all fall to the catch, which records the root-cause message and
            // closes the socket before the next attempt.
            socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class).invoke(device, 1);
            Thread.sleep(200); socket.connect();
            if (socket.isConnected()) { FileLogger.log("Attempt 1: SUCCESS"); finishConnect(device, devName, 1); return; }
        } catch (Exception e) { String err = extractError(e); log.append("1) rfcomm(1): ").append(err).append("\n"); FileLogger.log("Attempt 1 failed: " + err); closeSocket(); }
        sleep(1000);

        // 2. insecure rfcomm ch1
        try {
            FileLogger.log("Attempt 2: reflection createInsecureRfcommSocket(1)");
            socket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", int.class).invoke(device, 1);
            Thread.sleep(200); socket.connect();
            if (socket.isConnected()) { FileLogger.log("Attempt 2: SUCCESS"); finishConnect(device, devName, 2); return; }
        } catch (Exception e) { String err = extractError(e); log.append("2) insecure(1): ").append(err).append("\n"); FileLogger.log("Attempt 2 failed: " + err); closeSocket(); }
        sleep(1000);

        // 3. insecure SPP
        try {
            FileLogger.log("Attempt 3: createInsecureRfcommSocketToServiceRecord SPP");
            socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
            Thread.sleep(200); socket.connect();
            if (socket.isConnected()) { FileLogger.log("Attempt 3: SUCCESS"); finishConnect(device, devName, 3); return; }
        } catch (Exception e) { String err = extractError(e); log.append("3) insecure SPP: ").append(err).append("\n"); FileLogger.log("Attempt 3 failed: " + err); closeSocket(); }
        sleep(1000);

        // 4. secure SPP
        try {
            FileLogger.log("Attempt 4: createRfcommSocketToServiceRecord SPP");
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            Thread.sleep(200); socket.connect();
            if (socket.isConnected()) { FileLogger.log("Attempt 4: SUCCESS"); finishConnect(device, devName, 4); return; }
        } catch (Exception e) { String err = extractError(e); log.append("4) secure SPP: ").append(err).append("\n"); FileLogger.log("Attempt 4 failed: " + err); closeSocket(); }
        sleep(1000);

        // 5. All device UUIDs except SPP
        int attempt = 4;
        // A null UUID list skips this stage, and an exception while reading it ends the stage
        // silently. Channels 2 and 3 are still tried in both cases.
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids != null) {
                for (ParcelUuid p : uuids) {
                    UUID u = p.getUuid();
                    if (u.equals(SPP_UUID)) continue;
                    attempt++;
                    try {
                        FileLogger.log("Attempt " + attempt + ": device UUID=" + u);
                        socket = device.createInsecureRfcommSocketToServiceRecord(u);
                        Thread.sleep(200); socket.connect();
                        if (socket.isConnected()) { FileLogger.log("Attempt " + attempt + ": SUCCESS with UUID " + u); finishConnect(device, devName, attempt); return; }
                    } catch (Exception e) { String err = extractError(e); log.append(attempt).append(") UUID ").append(u.toString().substring(0,8)).append(": ").append(err).append("\n"); FileLogger.log("Attempt " + attempt + " failed: " + err); closeSocket(); }
                    sleep(500);
                }
            }
        } catch (Exception ignored) {}

        // 6. Other channels
        for (int ch = 2; ch <= 3; ch++) {
            attempt++;
            try {
                FileLogger.log("Attempt " + attempt + ": createRfcommSocket(" + ch + ")");
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(device, ch);
                Thread.sleep(200); socket.connect();
                if (socket.isConnected()) { FileLogger.log("Attempt " + attempt + ": SUCCESS on channel " + ch); finishConnect(device, devName, attempt); return; }
            } catch (Exception e) { String err = extractError(e); log.append(attempt).append(") ch").append(ch).append(": ").append(err).append("\n"); FileLogger.log("Attempt " + attempt + " failed: " + err); closeSocket(); }
            sleep(500);
        }

        // The socket is already nulled by closeSocket; this also clears any leftover stream
        // references.
        disconnect();
        // attempt holds the number of the last attempt, which equals the count made: 4, plus the
        // non-SPP UUIDs, plus 2.
        throw new RuntimeException("Не удалось подключиться к " + devAddr + " (" + devName + ")\nПопыток: " + attempt + "\n\n" + log.toString());
    }

    /**
     * Called only after socket.isConnected() is true. If getting a stream throws, the helper
     * disconnects and throws. That exception is caught by the calling attempt's handler in
     * connect, which logs it and moves on to the next strategy.
     */
    private void finishConnect(BluetoothDevice device, String devName, int attempt) {
        try {
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            deviceAddress = device.getAddress();
            // Falls back to the address when getName returns null. safeGetName yields "unknown"
            // only when getName throws.
            deviceName = (devName != null ? devName : device.getAddress());
            connected = true;
            FileLogger.log("BT CONNECTED to " + deviceName + " on attempt #" + attempt);
        } catch (Exception e) {
            connected = false; disconnect();
            throw new RuntimeException("Сокет открыт, но ошибка потока: " + extractError(e));
        }
    }

    private String safeGetName(BluetoothDevice d) { try { return d.getName(); } catch (Exception e) { return "unknown"; } }
    /**
     * Walks to the deepest cause so that wrapped exceptions, such as the InvocationTargetException
     * from Method.invoke, report their underlying message. Uses the class's simple name when that
     * message is null or empty.
     */
    private String extractError(Exception e) { Throwable r = e; while (r.getCause() != null) r = r.getCause(); String m = r.getMessage(); return (m == null || m.isEmpty()) ? r.getClass().getSimpleName() : m; }
    /**
     * An interrupt only cuts the pause short, and connect carries on with the next attempt.
     */
    private void sleep(long ms) { try { Thread.sleep(ms); } catch (InterruptedException ignored) {} }
    /**
     * Streams are not touched here because they are only assigned after a successful connect.
     */
    private void closeSocket() { try { if (socket != null) socket.close(); } catch (Exception ignored) {} socket = null; }

    /**
     * getRemoteDevice rejects a malformed address with IllegalArgumentException before any attempt
     * is made.
     */
    public void connect(String address) {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) throw new RuntimeException("Bluetooth не поддерживается");
        connect(a.getRemoteDevice(address));
    }

    /**
     * Can be called repeatedly. Each close is guarded with its errors ignored, and all three
     * references are nulled.
     */
    public void disconnect() {
        connected = false;
        try { if (inputStream != null) inputStream.close(); } catch (Exception ignored) {}
        try { if (outputStream != null) outputStream.close(); } catch (Exception ignored) {}
        try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        inputStream = null; outputStream = null; socket = null;
    }

    /**
     * Writes 512-byte chunks, flushing each and pausing 15 ms between chunks but not after the
     * last. For example, 1200 bytes go out as 512, 512 and 176 with two pauses. A write failure
     * clears connected, so later calls return false until connect succeeds again.
     */
    public boolean sendData(byte[] data) {
        if (!isConnected()) return false;
        try {
            int offset = 0;
            int chunkSize = 512;
            while (offset < data.length) {
                int len = Math.min(data.length - offset, chunkSize);
                outputStream.write(data, offset, len);
                outputStream.flush();
                offset += len;
                if (offset < data.length) {
                    Thread.sleep(15);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sendData FAILED: " + e.getMessage(), e);
            connected = false;
            return false;
        }
    }

    /**
     * A fixed 58 x 30 mm job: a text line, a filled 48 x 48 bar with a second label beside it,
     * then one copy.
     */
    public boolean printTest() {
        if (!isConnected()) return false;
        try {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write("SIZE 58 mm, 30 mm\r\n".getBytes("ISO-8859-1"));
            o.write("GAP 2 mm, 0 mm\r\n".getBytes("ISO-8859-1"));
            o.write("DIRECTION 1,0\r\n".getBytes("ISO-8859-1"));
            o.write("CLS\r\n".getBytes("ISO-8859-1"));
            o.write("TEXT 10,10,\"2\",0,1,1,\"BT PRINT TEST\"\r\n".getBytes("ISO-8859-1"));
            o.write("BAR 10,40,48,48\r\n".getBytes("ISO-8859-1"));
            o.write("TEXT 70,55,\"2\",0,1,1,\"<-- OK\"\r\n".getBytes("ISO-8859-1"));
            o.write("PRINT 1,1\r\n".getBytes("ISO-8859-1"));
            return sendData(o.toByteArray());
        } catch (Exception e) { return false; }
    }

    public boolean printBarcode(String data, String format) {
        if (!isConnected()) return false;
        try {
            // Reads every setting once, so the whole job uses one consistent set of values.
            int lw = settings.labelWidth, lh = settings.labelHeight, gap = settings.gap;
            int ox = settings.offsetX, oy = settings.offsetY, bh = settings.barcodeHeight,
                bwd = settings.barcodeWidth, dmScale = settings.dmatrixScale;
            boolean st = settings.showText;
            // The human-readable flag of the BARCODE command: 1 prints the digits under the code.
            int htr = st ? 1 : 0;

            StringBuilder cmd = new StringBuilder();
            cmd.append("SIZE ").append(lw).append(" mm, ").append(lh).append(" mm\r\n");
            cmd.append("GAP ").append(gap).append(" mm, 0 mm\r\n");
            cmd.append("DIRECTION 1,0\r\n");
            cmd.append("CLS\r\n");

            // Formats are matched as exact strings. Any other format goes to Code 128 or to the
            // plain-text fallback, depending on data length.
            if ("DataMatrix".equals(format)) {
                // Returns TSPL commands that draw the matrix, or null. On null, the printer's own
                // DMATRIX command is used instead.
                String dmData = UsbPrinterHelper.generateDataMatrixBars(data, ox, oy, dmScale);
                if (dmData != null) {
                    cmd.append(dmData);
                    if (st) {
                        String tt = UsbPrinterHelper.truncateForDisplay(data);
                        // Текст под DataMatrix
                        // Размер матрицы ~36 модулей * scale
                        int matrixSize = 36 * dmScale;
                        // The matrix height is estimated, not measured. With oy 10 and scale 4 the
                        // text starts at 10 + 144 + 16 = 170.
                        int textY = oy + matrixSize + 16;
                        cmd.append("TEXT ").append(ox).append(",").append(textY)
                           .append(",\"1\",0,1,1,\"").append(escTspl(tt)).append("\"\r\n");
                    }
                } else {
                    // The symbol area is the label size in mm times 8; a 58 x 30 mm label gives
                    // 464 x 240.
                    cmd.append("DMATRIX ").append(ox).append(",").append(oy)
                       .append(",").append(lw * 8).append(",").append(lh * 8)
                       .append(",x").append(dmScale).append(",\"").append(escTspl(data)).append("\"\r\n");
                }

            } else if ("EAN-13".equals(format)) {
                // The narrow bar is bwd and the wide bar twice that, so bwd 2 gives 2 and 4. The
                // data is inserted unescaped, unlike in the Code 128 branch.
                cmd.append("BARCODE ").append(ox).append(",").append(oy)
                   .append(",\"EAN13\",").append(bh).append(",").append(htr).append(",0,")
                   .append(bwd).append(",").append(bwd * 2).append(",\"").append(data).append("\"\r\n");

            } else if ("EAN-8".equals(format)) {
                cmd.append("BARCODE ").append(ox).append(",").append(oy)
                   .append(",\"EAN8\",").append(bh).append(",").append(htr).append(",0,")
                   .append(bwd).append(",").append(bwd * 2).append(",\"").append(data).append("\"\r\n");

            } else if ("UPC-A".equals(format)) {
                cmd.append("BARCODE ").append(ox).append(",").append(oy)
                   .append(",\"UPCA\",").append(bh).append(",").append(htr).append(",0,")
                   .append(bwd).append(",").append(bwd * 2).append(",\"").append(data).append("\"\r\n");

            } else if (data.length() <= 30) {
                // Code 128 for data of up to 30 characters, with narrow and wide both set to bwd.
                cmd.append("BARCODE ").append(ox).append(",").append(oy)
                   .append(",\"128\",").append(bh).append(",").append(htr).append(",0,")
                   .append(bwd).append(",").append(bwd).append(",\"").append(escTspl(data)).append("\"\r\n");

            } else {
                // For data too long for a barcode, prints the format name, then the data in
                // 40-character lines spaced 30 dots apart from oy + 40. For example, 95 characters
                // give lines at oy + 40, oy + 70 and oy + 100.
                cmd.append("TEXT ").append(ox).append(",").append(oy)
                   .append(",\"2\",0,1,1,\"").append(format).append("\"\r\n");
                int tY = oy + 40;
                for (int j = 0; j < data.length(); j += 40) {
                    String l = data.substring(j, Math.min(j + 40, data.length()));
                    cmd.append("TEXT ").append(ox).append(",").append(tY)
                       .append(",\"1\",0,1,1,\"").append(escTspl(l)).append("\"\r\n");
                    tY += 30;
                }
            }
            cmd.append("PRINT 1,1\r\n");
            // Characters outside Latin-1 are encoded as '?' by getBytes.
            return sendData(cmd.toString().getBytes("ISO-8859-1"));
        } catch (Exception e) { return false; }
    }

    /**
     * Backslashes are doubled first, so the backslash added by the quote escape is not doubled
     * again. The escape keeps the data from closing the quoted TSPL string early.
     */
    private String escTspl(String s) { return s.replace("\\", "\\\\").replace("\"", "\\[22]"); }
}
