/*
 * Sends TSPL label jobs to a printer over a raw TCP socket. connect opens the socket and keeps its
 * output stream. isConnected gates every print, and sendData writes a whole job in one
 * write-and-flush. printTest and printBarcode each build a complete job in memory (SIZE, GAP,
 * DIRECTION, CLS, drawing commands, then PRINT), encode it as ISO-8859-1 and pass it to sendData.
 * printBarcode takes label geometry from the shared PrintSettings. A failed write only clears the
 * connected flag, so connect must be called again before another job is accepted.
 */
package com.ralbeto.print;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;

public class NetworkPrinterHelper {

    private static final String TAG = "NetPrinter";
    /**
     * Port used by connect(String) when no port is given.
     */
    private static final int DEFAULT_PORT = 9100;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    /**
     * Applied with setSoTimeout, which in java.net.Socket bounds blocking reads on this socket.
     */
    private static final int WRITE_TIMEOUT_MS = 5000;

    private Socket socket;
    private OutputStream outputStream;
    private String printerIp;
    private int printerPort = DEFAULT_PORT;
    /**
     * Set only after a connect succeeds, and cleared by disconnect and by a failed write, so it
     * can be false while the socket is still open.
     */
    private boolean connected = false;
    /**
     * Starts with default settings, so printBarcode works before setSettings is called.
     * setSettings stores the caller's object itself, so later changes to it affect later jobs.
     */
    private UsbPrinterHelper.PrintSettings settings = new UsbPrinterHelper.PrintSettings();

    public void setSettings(UsbPrinterHelper.PrintSettings settings) {
        this.settings = settings;
    }

    public boolean isConnected() {
        // The isClosed check is needed because Socket.isConnected stays true after a connected
        // socket has been closed.
        return connected && socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void connect(String ip, int port) {
        Log.w(TAG, "Network connect: " + ip + ":" + port);
        FileLogger.log("Network connect: " + ip + ":" + port);
        // Closes any previous socket first, so one helper never holds two connections.
        disconnect();
        try {
            socket = new Socket();
            socket.setSoTimeout(WRITE_TIMEOUT_MS);
            Log.w(TAG, "Connecting socket...");
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS);
            outputStream = socket.getOutputStream();
            // The address fields change only after the socket connects, so getPrinterAddress keeps
            // reporting the last successful target when a later connect fails.
            printerIp = ip;
            printerPort = port;
            connected = true;
            Log.w(TAG, "Network CONNECTED to " + ip + ":" + port);
            FileLogger.log("Network CONNECTED to " + ip + ":" + port);
        } catch (Exception e) {
            Log.e(TAG, "Network connect FAILED: " + e.getMessage(), e);
            FileLogger.error("Network connect failed", e);
            connected = false;
            // Releases the half-opened socket before reporting. The RuntimeException carries the
            // target and the cause's message, but not the cause itself.
            disconnect();
            throw new RuntimeException("Не удалось подключиться к " + ip + ":" + port + " — " + e.getMessage());
        }
    }

    public void connect(String ip) {
        connect(ip, DEFAULT_PORT);
    }

    public void disconnect() {
        // The stream and socket are closed separately with errors swallowed, so disconnect can be
        // called on a helper that is already closed or was never opened.
        connected = false;
        if (outputStream != null) {
            try { outputStream.close(); } catch (Exception ignored) {}
        }
        if (socket != null) {
            try { socket.close(); } catch (Exception ignored) {}
        }
        outputStream = null;
        socket = null;
    }

    public String getPrinterAddress() {
        // Before any successful connect printerIp is null, so this yields "null:9100".
        return printerIp + ":" + printerPort;
    }

    public boolean sendData(byte[] data) {
        // data must be non-null, because its length is read here before any check.
        Log.w(TAG, "sendData: connected=" + isConnected() + " bytes=" + data.length);
        if (!isConnected()) {
            Log.w(TAG, "sendData: NOT CONNECTED");
            return false;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            Log.w(TAG, "sendData: " + data.length + " bytes OK");
            return true;
        } catch (Exception e) {
            Log.e(TAG, "sendData FAILED: " + e.getMessage(), e);
            // Leaves the socket open. isConnected now returns false, so later sends fail until
            // connect is called again.
            connected = false;
            return false;
        }
    }

    public boolean printTest() {
        FileLogger.log("Network printTest with BITMAP");
        if (!isConnected()) return false;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // ISO-8859-1 maps each char to one byte, so command text reaches the printer byte for
            // byte.
            baos.write("SIZE 58 mm, 30 mm\r\n".getBytes("ISO-8859-1"));
            baos.write("GAP 2 mm, 0 mm\r\n".getBytes("ISO-8859-1"));
            baos.write("DIRECTION 1,0\r\n".getBytes("ISO-8859-1"));
            baos.write("CLS\r\n".getBytes("ISO-8859-1"));

            // Test 1: TEXT
            baos.write("TEXT 10,10,\"2\",0,1,1,\"BITMAP TEST\"\r\n".getBytes("ISO-8859-1"));

            // Test 2: BAR
            baos.write("BAR 10,40,48,48\r\n".getBytes("ISO-8859-1"));
            baos.write("TEXT 70,55,\"2\",0,1,1,\"<-- BAR test\"\r\n".getBytes("ISO-8859-1"));

            // Test 3: BITMAP, 2 bytes wide x 16 rows
            byte[] bmpData = new byte[32];
            Arrays.fill(bmpData, (byte) 0xFF);
            // 2 bytes per row times 16 rows gives the 32 data bytes, which are written raw right
            // after this header. The CRLF ending the command therefore starts the next write.
            baos.write("BITMAP 10,100,2,16,0,".getBytes("ISO-8859-1"));
            baos.write(bmpData);
            baos.write("\r\nTEXT 40,105,\"2\",0,1,1,\"<-- BITMAP test\"\r\n".getBytes("ISO-8859-1"));

            baos.write("PRINT 1,1\r\n".getBytes("ISO-8859-1"));

            // A failed send comes back as false, and encoding errors are caught below.
            return sendData(baos.toByteArray());
        } catch (Exception e) {
            FileLogger.error("Network printTest error", e);
            return false;
        }
    }

    public boolean printBarcode(String barcodeText, String barcodeType) {
        FileLogger.log("Network printBarcode: code=" + barcodeText + " type=" + barcodeType);
        if (!isConnected()) return false;

        try {
            // Label size and gap are in millimetres, while offsets, heights and the fallback box
            // below are in printer dots.
            int wMm = settings.labelWidth;
            int hMm = settings.labelHeight;
            int gapMm = settings.gap;
            int x0 = settings.offsetX;
            int y0 = settings.offsetY;
            int bh = settings.barcodeHeight;
            int nw = settings.barcodeWidth;
            int ds = settings.dmatrixScale;
            boolean bt = settings.showText;

            String tspl;
            int narrow = nw;
            // The wide bar is twice the narrow one, so barcodeWidth 2 gives narrow 2 and wide 4.
            // The EAN and UPC branches pass nw and wide, while Code 128 passes narrow twice.
            int wide = nw * 2;
            int human = bt ? 1 : 0;

            StringBuilder sb = new StringBuilder();
            sb.append("SIZE ").append(wMm).append(" mm, ").append(hMm).append(" mm\r\n");
            sb.append("GAP ").append(gapMm).append(" mm, 0 mm\r\n");
            sb.append("DIRECTION 1,0\r\n");
            sb.append("CLS\r\n");

            if ("DataMatrix".equals(barcodeType)) {
                // Returns ready TSPL drawing commands for the code, or null, in which case the
                // printer's own DMATRIX command is used instead.
                String bmp = UsbPrinterHelper.generateDataMatrixBars(barcodeText, x0, y0, ds);
                if (bmp != null) {
                    sb.append(bmp);
                    if (bt) {
                        String dText = UsbPrinterHelper.truncateForDisplay(barcodeText);
                        // Places the caption below the symbol, scaled by ds. With y0 = 10 and ds =
                        // 3, the text goes at 10 + 108 + 16 = 134.
                        int textY = y0 + 36 * ds + 16;
                        sb.append("TEXT ").append(x0).append(",").append(textY)
                          .append(",\"1\",0,1,1,\"").append(escTspl(dText)).append("\"\r\n");
                    }
                } else {
                    // Fallback: firmware DMATRIX command
                    int wDots = wMm * 8;
                    // Converts millimetres to dots at 8 per mm, so a 58 x 30 mm label gives a 464
                    // x 240 box.
                    int hDots = hMm * 8;
                    sb.append("DMATRIX ").append(x0).append(",").append(y0)
                      .append(",").append(wDots).append(",").append(hDots)
                      .append(",x").append(ds)
                      .append(",\"").append(escTspl(barcodeText)).append("\"\r\n");
                }
            } else if ("EAN-13".equals(barcodeType)) {
                tspl = "EAN13";
                // Arguments in order are x, y, symbology, bar height, human-readable flag,
                // rotation 0, narrow width, wide width and the data.
                sb.append("BARCODE ").append(x0).append(",").append(y0).append(",\"").append(tspl).append("\",")
                  .append(bh).append(",").append(human).append(",0,").append(nw).append(",").append(wide).append(",\"").append(barcodeText).append("\"\r\n");
            } else if ("EAN-8".equals(barcodeType)) {
                tspl = "EAN8";
                sb.append("BARCODE ").append(x0).append(",").append(y0).append(",\"").append(tspl).append("\",")
                  .append(bh).append(",").append(human).append(",0,").append(nw).append(",").append(wide).append(",\"").append(barcodeText).append("\"\r\n");
            } else if ("UPC-A".equals(barcodeType)) {
                tspl = "UPCA";
                sb.append("BARCODE ").append(x0).append(",").append(y0).append(",\"").append(tspl).append("\",")
                  .append(bh).append(",").append(human).append(",0,").append(nw).append(",").append(wide).append(",\"").append(barcodeText).append("\"\r\n");
            } else if (barcodeText.length() <= 30) {
                tspl = "128";
                sb.append("BARCODE ").append(x0).append(",").append(y0).append(",\"").append(tspl).append("\",")
                  .append(bh).append(",").append(human).append(",0,").append(narrow).append(",").append(narrow).append(",\"").append(escTspl(barcodeText)).append("\"\r\n");
            } else {
                sb.append("TEXT ").append(x0).append(",").append(y0)
                  .append(",\"2\",0,1,1,\"").append(barcodeType).append("\"\r\n");
                // Text lines start 40 dots below the type caption, hold 40 characters each and sit
                // 30 dots apart. A 95-character code gives lines at y0+40, y0+70 and y0+100
                // holding 40, 40 and 15 characters.
                int ty = y0 + 40;
                for (int off = 0; off < barcodeText.length(); off += 40) {
                    String line = barcodeText.substring(off, Math.min(off + 40, barcodeText.length()));
                    sb.append("TEXT ").append(x0).append(",").append(ty)
                      .append(",\"1\",0,1,1,\"").append(escTspl(line)).append("\"\r\n");
                    ty += 30;
                }
            }

            sb.append("PRINT 1,1\r\n");
            // String.getBytes replaces characters outside ISO-8859-1 with a substitute byte, so
            // such text prints altered instead of throwing.
            return sendData(sb.toString().getBytes("ISO-8859-1"));
        } catch (Exception e) {
            FileLogger.error("Network printBarcode error", e);
            return false;
        }
    }

    /** Escape special TSPL characters in text. */
    private String escTspl(String s) {
        // Backslashes are doubled first, so the backslash added for each double quote is not
        // doubled again. Each double quote becomes the escape sequence shown, which keeps it from
        // closing the quoted TSPL string.
        return s.replace("\\", "\\\\").replace("\"", "\\[22]");
    }
}
