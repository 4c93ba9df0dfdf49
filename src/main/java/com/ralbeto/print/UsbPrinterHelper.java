/*
 * Drives a USB label printer from Android. It finds a device on the bus, gets user permission
 * through a broadcast, claims the first interface that has a bulk OUT endpoint, and then streams
 * text label commands to that endpoint in packet-sized chunks. Each print method builds one
 * complete job (size, gap, clear, drawing commands, print) as ISO-8859-1 bytes and passes it to
 * sendDataBulk, which needs the connection and endpoint that openDevice sets. The two receivers
 * call openDevice after a permission grant and disconnect after the printer is unplugged. Results
 * of these asynchronous steps reach the caller only through the optional listener.
 */
package com.ralbeto.print;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.HashMap;

import uk.org.okapibarcode.backend.DataMatrix;
import uk.org.okapibarcode.backend.Symbol;
import uk.org.okapibarcode.graphics.Rectangle;

/**
 * Управление USB-принтером этикеток (команды TSPL2).
 *
 * Порядок использования:
 *   1) new UsbPrinterHelper(context)
 *   2) registerReceiver()
 *   3) unregisterReceiver()
 *   4) setConnectionListener(listener) — по необходимости
 */
public class UsbPrinterHelper {

    /**
     * The permission PendingIntent built in connect and the filter in registerReceiver both use
     * this action, so the grant result reaches usbReceiver only while the two strings stay
     * identical.
     */
    private static final String ACTION_USB_PERMISSION = "com.ralbeto.print.USB_PERMISSION";

    /** Слушатель состояния принтера */
    public interface PrinterConnectionListener {
        /**
         * Fired at the end of openDevice with the USB product name when it is non-empty, otherwise
         * with the device path name.
         */
        void onConnected(String deviceName);
        /**
         * Fired by the detach receiver only when the detached device equals printerDevice, and
         * only after disconnect has run.
         */
        void onDisconnected();
        /**
         * Receives a user-facing message; in connect and openDevice the message of a caught
         * exception is appended to it.
         */
        void onError(String error);
        void onPermissionRequired(UsbDevice device);
    }

    /** Настройки печати */
    public static class PrintSettings {
        /**
         * Label width and height are in millimetres and go directly into the SIZE line. The
         * DMATRIX fallback also passes each of them multiplied by 8 as its area.
         */
        public int  labelWidth        = 58;
        public int  labelHeight       = 40;
        /**
         * Gap between labels in millimetres, emitted as "GAP n mm, 0 mm".
         */
        public int  gap               = 2;
        /**
         * Printer coordinates of the barcode or the first text line, passed unchanged into every
         * drawing command that printBarcode emits.
         */
        public int  offsetX           = 10;
        public int  offsetY           = 10;
        /**
         * Height passed to the BARCODE command for linear codes; the DataMatrix paths do not use
         * it.
         */
        public int  barcodeHeight     = 80;
        /**
         * Narrow element width for linear codes. EAN and UPC use twice this value as the wide
         * width, while Code 128 repeats the same value.
         */
        public int  barcodeWidth      = 2;
        /** Масштаб модуля DataMatrix (×N) */
        public int  dmatrixScale      = 6;
        /**
         * When false, linear barcodes get 0 as the human-readable flag and no text line is added
         * under a drawn DataMatrix.
         */
        public boolean showText       = true;
    }

    private final Context     context;
    /**
     * Null when the USB service could not be obtained; findPrinter and connect check for this
     * before use.
     */
    private final UsbManager  usbManager;
    /**
     * Optional; every callback site checks it for null, so events are dropped when no listener is
     * set.
     */
    private PrinterConnectionListener connectionListener;

    /**
     * openDevice fills these four fields, and disconnect clears them when a connection exists.
     * isConnected looks only at connection and endpointOut, and the detach receiver compares
     * against printerDevice.
     */
    private UsbDevice           printerDevice;
    private UsbInterface        printerInterface;
    private UsbEndpoint         endpointOut;
    private UsbDeviceConnection connection;

    /**
     * getSettings returns this same instance, so changes made to it apply to the next print call
     * without a call to setSettings.
     */
    private PrintSettings       settings = new PrintSettings();
    /**
     * Guards both register and unregister. Context.unregisterReceiver throws for a receiver that
     * is not registered, and a second registration would add the same receivers again.
     */
    private boolean receiverRegistered = false;

    // -----------------------------------------------------------------------
    // Конструктор
    // -----------------------------------------------------------------------

    public UsbPrinterHelper(Context context) {
        this.context = context;
        UsbManager um = null;
        try {
            // getSystemService may return null; that case is only logged, and isUsbAvailable
            // reports it later.
            um = (UsbManager) context.getSystemService(Context.USB_SERVICE);
            FileLogger.log("UsbManager initialized: " + (um != null ? "OK" : "NULL"));
        } catch (Exception e) {
            FileLogger.error("USB service not available", e);
        }
        usbManager = um;
    }

    // -----------------------------------------------------------------------
    // Публичные методы
    // -----------------------------------------------------------------------

    public void setConnectionListener(PrinterConnectionListener listener) {
        this.connectionListener = listener;
    }

    public boolean isUsbAvailable() { return usbManager != null; }

    public void setSettings(PrintSettings s) { this.settings = s; }
    public PrintSettings getSettings()       { return settings; }

    /** Регистрируем BroadcastReceiver для USB-событий (разрешение и отключение). */
    public void registerReceiver() {
        if (receiverRegistered) return;
        try {
            IntentFilter permFilter = new IntentFilter(ACTION_USB_PERMISSION);
            // From API 33 a registration must state its export flag. The permission receiver is
            // not exported because its broadcast comes from this app's own PendingIntent. The
            // detach receiver is registered exported for the system's detach broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbReceiver, permFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(usbReceiver, permFilter);
            }
            IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(usbDetachReceiver, detachFilter, Context.RECEIVER_EXPORTED);
            } else {
                context.registerReceiver(usbDetachReceiver, detachFilter);
            }
            // Set only after both registrations succeed; an exception in either one leaves it
            // false.
            receiverRegistered = true;
            FileLogger.log("USB receivers registered OK");
        } catch (Exception e) {
            FileLogger.error("Failed to register USB receiver", e);
        }
    }

    /** Снимаем BroadcastReceiver. */
    public void unregisterReceiver() {
        if (!receiverRegistered) return;
        // Each unregister has its own try, so a failure on the first does not stop the second.
        try { context.unregisterReceiver(usbReceiver); } catch (Exception ignored) {}
        try { context.unregisterReceiver(usbDetachReceiver); } catch (Exception ignored) {}
        receiverRegistered = false;
    }

    /**
     * Поиск принтера на шине USB по интерфейсу класса PRINTER (interfaceClass == 7),
     * иначе — по наличию bulk OUT endpoint.
     * @return найденное USB-устройство или null
     */
    public UsbDevice findPrinter() {
        if (usbManager == null) {
            FileLogger.log("findPrinter: usbManager is null");
            return null;
        }
        try {
            // The map is keyed by device path name. HashMap iteration order is not defined, so
            // when several devices qualify, which one is returned is not fixed.
            HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
            FileLogger.log("findPrinter: USB devices count=" + devices.size());
            for (UsbDevice device : devices.values()) {
                FileLogger.log("  Device: " + device.getDeviceName()
                        + " vendor=" + device.getVendorId()
                        + " product=" + device.getProductId()
                        + " class=" + device.getDeviceClass()
                        + " interfaces=" + device.getInterfaceCount());
                // Both passes run per device. On one device a printer-class interface wins over a
                // bulk OUT endpoint, but an earlier device that only has bulk OUT is returned
                // before a later device with a printer-class interface.
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    FileLogger.log("    Interface " + i + ": class=" + intf.getInterfaceClass()
                            + " subclass=" + intf.getInterfaceSubclass()
                            + " protocol=" + intf.getInterfaceProtocol()
                            + " endpoints=" + intf.getEndpointCount());
                    // This loop only logs endpoints; the match in this pass depends on the
                    // interface class alone.
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);
                        FileLogger.log("      Endpoint " + j
                                + ": type=" + ep.getType()
                                + " direction=" + ep.getDirection()
                                + " maxPacket=" + ep.getMaxPacketSize());
                    }
                    if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                        FileLogger.log("  => PRINTER CLASS found!");
                        return device;
                    }
                }
                // fallback: ищем любой bulk OUT endpoint
                for (int i = 0; i < device.getInterfaceCount(); i++) {
                    UsbInterface intf = device.getInterface(i);
                    for (int j = 0; j < intf.getEndpointCount(); j++) {
                        UsbEndpoint ep = intf.getEndpoint(j);
                        if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                                && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                            FileLogger.log("  => Bulk OUT found on interface " + i);
                            return device;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception ends the whole search and null is returned, even if later devices would
            // have matched.
            FileLogger.error("Error finding printer", e);
        }
        FileLogger.log("findPrinter: no printer found");
        return null;
    }

    /** Подключение к принтеру (результат придёт через listener). */
    public void connect(UsbDevice device) {
        // A null device, such as findPrinter returns when nothing matches, is reported through
        // onError and nothing else happens.
        if (device == null) {
            FileLogger.log("connect: device is null");
            if (connectionListener != null)
                connectionListener.onError("Принтер не найден. Подключите принтер по USB.");
            return;
        }
        if (usbManager == null) {
            FileLogger.log("connect: usbManager is null");
            if (connectionListener != null)
                connectionListener.onError("USB не поддерживается на этом устройстве");
            return;
        }
        try {
            boolean hasPerm = usbManager.hasPermission(device);
            FileLogger.log("connect: device=" + device.getDeviceName()
                    + " hasPermission=" + hasPerm);
            // When permission is already held, the device opens synchronously and the listener
            // fires before connect returns. Otherwise the outcome arrives later through
            // usbReceiver.
            if (hasPerm) {
                openDevice(device);
            } else {
                // From API 31 a PendingIntent must declare its mutability. It must be mutable here
                // because the system adds the device and grant extras to the intent when it fires.
                int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        ? PendingIntent.FLAG_MUTABLE : 0;
                Intent piIntent = new Intent(ACTION_USB_PERMISSION);
                // Making the intent explicit to this package lets it reach the receiver that was
                // registered as not exported.
                piIntent.setPackage(context.getPackageName());
                PendingIntent pi = PendingIntent.getBroadcast(context, 0, piIntent, flags);
                FileLogger.log("connect: requesting permission...");
                // Shows the system permission dialog. No listener callback fires here; the outcome
                // comes as the ACTION_USB_PERMISSION broadcast.
                usbManager.requestPermission(device, pi);
            }
        } catch (Exception e) {
            FileLogger.error("Error connecting to printer", e);
            if (connectionListener != null)
                connectionListener.onError("Ошибка подключения: " + e.getMessage());
        }
    }

    /** Подключён ли принтер: есть открытое соединение и bulk OUT endpoint. */
    public boolean isConnected() {
        // sendDataBulk makes the same two checks, so a true result here means a job can at least
        // be attempted.
        return connection != null && endpointOut != null;
    }

    public void disconnect() {
        FileLogger.log("disconnect called");
        // Releasing the claimed interface before closing returns it to the system; without an open
        // connection nothing is cleared.
        if (connection != null) {
            try {
                if (printerInterface != null) connection.releaseInterface(printerInterface);
                connection.close();
            } catch (Exception e) {
                FileLogger.error("Error disconnecting", e);
            }
            // Cleared even when release or close throws, so the next openDevice starts from empty
            // fields.
            connection       = null;
            endpointOut      = null;
            printerInterface = null;
            printerDevice    = null;
        }
    }

    // -----------------------------------------------------------------------
    // USB Printer Class specific requests
    // -----------------------------------------------------------------------

    private void usbPrinterReset() {
        // Class request with interface recipient (1); wIndex carries the interface number. Nothing
        // is sent unless a connection and a claimed interface exist.
        if (connection == null || printerInterface == null) return;
        int iface = printerInterface.getId();
        int rc = connection.controlTransfer(
            UsbConstants.USB_TYPE_CLASS | 1,
            2, // SOFT_RESET
            0, iface,
            null, 0, 5000);
        FileLogger.log("USB Printer SOFT_RESET: result=" + rc + " iface=" + iface);
    }

    private int usbPrinterGetStatus() {
        // Returns the single port-status byte, or -1 when there is no connection or the transfer
        // returns no data.
        if (connection == null || printerInterface == null) return -1;
        int iface = printerInterface.getId();
        byte[] buf = new byte[1];
        int rc = connection.controlTransfer(
            UsbConstants.USB_TYPE_CLASS | UsbConstants.USB_DIR_IN | 1,
            1, // GET_PORT_STATUS
            0, iface,
            buf, 1, 5000);
        // Masking with 0xFF turns the signed byte into 0..255. For example, a byte of 0x18 logs
        // noError=true, selected=true and paperOk=false.
        int status = (rc > 0) ? (buf[0] & 0xFF) : -1;
        FileLogger.log("USB Printer GET_STATUS: result=" + rc
            + " status=0x" + Integer.toHexString(status)
            + " noError=" + ((status & 0x08) != 0)
            + " selected=" + ((status & 0x10) != 0)
            + " paperOk=" + ((status & 0x20) != 0));
        return status;
    }

    // -----------------------------------------------------------------------
    // Печать — TSPL2
    // -----------------------------------------------------------------------

    /**
     * Тестовая печать — TSPL2 BITMAP (чёрный прямоугольник) через USB RAW.
     */
    public boolean printTest() {
        FileLogger.log("=== printTest TSPL2 START ===");
        // Uses a fixed 58×30 mm layout and ignores settings.
        FileLogger.log("printTest: connected=" + isConnected());
        // Every print method returns false at once when not connected, without notifying the
        // listener.
        if (!isConnected()) return false;
        try {
            // 48×48 bitmap = чёрный квадрат (проверка печати BITMAP)
            byte[] bitmap = new byte[48 * 6]; // 48x48, wBytes=48/8=6
            // BITMAP width is given in bytes, so 6 bytes × 8 = 48 dots across by 48 rows, which is
            // 48 × 6 = 288 bytes with every bit set.
            java.util.Arrays.fill(bitmap, (byte) 0xFF);

            // A byte stream is used instead of a String because the bitmap is raw binary placed
            // between text commands.
            java.io.ByteArrayOutputStream ms = new java.io.ByteArrayOutputStream();
            ms.write(("SIZE 58 mm, 30 mm\r\n"
                + "GAP 2 mm, 0 mm\r\n"
                + "DIRECTION 1,0\r\n"
                + "CLS\r\n"
                + "TEXT 10,10,\"3\",0,1,1,\"BITMAP TEST\"\r\n").getBytes("ISO-8859-1"));
            // BITMAP прямоугольник
            ms.write(("BITMAP 10,60,6,48,0,").getBytes("ISO-8859-1"));
            // The raw bytes follow the header with no separator, so the next write begins with
            // CRLF to end the BITMAP command.
            ms.write(bitmap);
            ms.write("\r\nTEXT 70,75,\"2\",0,1,1,\"<-- solid?\"\r\n".getBytes("ISO-8859-1"));
            ms.write("PRINT 1,1\r\n".getBytes("ISO-8859-1"));
            byte[] data = ms.toByteArray();
            FileLogger.log("Test BITMAP: " + data.length + " bytes");
            boolean ok = sendDataBulk(data);
            FileLogger.log("printTest: result=" + ok);
            return ok;
        } catch (Exception e) {
            FileLogger.error("printTest error", e);
            return false;
        }
    }

    /**
     * Печать этикетки с кодом — TSPL2 через USB RAW.
     *
     * Для DataMatrix: модули рисуются командами BAR (OkapiBarcode),
     *   при ошибке генерации — команда DMATRIX принтера.
     * Для EAN-13/8/UPC-A: команда BARCODE (принтер генерирует линейный ШК).
     */
    public boolean printBarcode(String code, String type) {
        FileLogger.log("printBarcode TSPL2: code=" + code
            + " type=" + type + " connected=" + isConnected());
        if (!isConnected()) return false;

        try {
            // Settings are read into locals once, so the whole job uses one set of values.
            final int lw      = settings.labelWidth;
            final int lh      = settings.labelHeight;
            final int gap     = settings.gap;
            final int offX    = settings.offsetX;
            final int offY    = settings.offsetY;
            final int bh      = settings.barcodeHeight;
            final int bw      = settings.barcodeWidth;
            final int dmScale = settings.dmatrixScale;
            final boolean showText = settings.showText;
            // Becomes the human-readable parameter of the BARCODE command: 1 to print the digits,
            // 0 to omit them.
            final int sc = showText ? 1 : 0;

            // Собираем команды TSPL2
            StringBuilder sb = new StringBuilder();
            // With the default settings this emits "SIZE 58 mm, 40 mm" and then "GAP 2 mm, 0 mm".
            sb.append("SIZE ").append(lw).append(" mm, ").append(lh).append(" mm\r\n");
            sb.append("GAP ").append(gap).append(" mm, 0 mm\r\n");
            sb.append("DIRECTION 1,0\r\n");
            sb.append("CLS\r\n");

            // The type is matched case-sensitively. Any other value, including null, falls through
            // to the last branch.
            if ("DataMatrix".equals(type)) {
                // ── DataMatrix: OkapiBarcode → отрисовка чёрных модулей через BAR ──
                String barCmds = generateDataMatrixBars(code, offX, offY, dmScale);
                // Null means the OkapiBarcode path threw, and the printer's own DMATRIX command is
                // used instead. It is placed at the same offset, with area labelWidth×8 by
                // labelHeight×8 and module size xN from dmatrixScale.
                if (barCmds != null) {
                    // BAR-команды вставляем в TSPL2
                    sb.append(barCmds);
                    // Текст под DataMatrix
                    if (showText) {
                        // Text goes below the symbol at offY + dmScale × 36 + 16; with the
                        // defaults that is 10 + 216 + 16 = 242.
                        String barcodeText = truncateForDisplay(code);
                        sb.append("TEXT ").append(offX).append(",")
                          .append(offY + dmScale * 36 + 16).append(",\"1\",0,1,1,\"")
                          .append(escTspl(barcodeText)).append("\"\r\n");
                    }
                } else {
                    // Генерация не удалась → встроенная команда DMATRIX принтера
                    sb.append("DMATRIX ").append(offX).append(",").append(offY)
                      .append(",").append(lw * 8).append(",").append(lh * 8)
                      .append(",x").append(dmScale)
                      .append(",\"").append(escTspl(code)).append("\"\r\n");
                }
            } else if ("EAN-13".equals(type)) {
                // With the defaults this produces BARCODE 10,10,"EAN13",80,1,0,2,4,"code". EAN-8
                // and UPC-A differ only in the symbology name.
                sb.append("BARCODE ").append(offX).append(",").append(offY)
                  .append(",\"EAN13\",").append(bh).append(",").append(sc).append(",0,")
                  .append(bw).append(",").append(bw * 2).append(",\"")
                  .append(escTspl(code)).append("\"\r\n");
            } else if ("EAN-8".equals(type)) {
                sb.append("BARCODE ").append(offX).append(",").append(offY)
                  .append(",\"EAN8\",").append(bh).append(",").append(sc).append(",0,")
                  .append(bw).append(",").append(bw * 2).append(",\"")
                  .append(escTspl(code)).append("\"\r\n");
            } else if ("UPC-A".equals(type)) {
                sb.append("BARCODE ").append(offX).append(",").append(offY)
                  .append(",\"UPCA\",").append(bh).append(",").append(sc).append(",0,")
                  .append(bw).append(",").append(bw * 2).append(",\"")
                  .append(escTspl(code)).append("\"\r\n");
            } else {
                // Codes up to 30 characters become a Code 128 barcode; longer codes are printed as
                // plain text instead.
                if (code.length() <= 30) {
                    sb.append("BARCODE ").append(offX).append(",").append(offY)
                      .append(",\"128\",").append(bh).append(",").append(sc).append(",0,")
                      .append(bw).append(",").append(bw).append(",\"").append(escTspl(code)).append("\"\r\n");
                } else {
                    sb.append("TEXT ").append(offX).append(",").append(offY)
                      .append(",\"2\",0,1,1,\"").append(type).append("\"\r\n");
                    // The long-code layout prints the type name at offY, then 40-character slices
                    // every 30 units starting at offY + 40. With the defaults, a 95-character code
                    // prints lines at 50, 80 and 110 holding 40, 40 and 15 characters.
                    int fontHeight = 30;
                    int charsPerLine = 40;
                    int y = offY + 40;
                    for (int i = 0; i < code.length(); i += charsPerLine) {
                        String line = code.substring(i, Math.min(i + charsPerLine, code.length()));
                        sb.append("TEXT ").append(offX).append(",").append(y)
                          .append(",\"1\",0,1,1,\"").append(escTspl(line)).append("\"\r\n");
                        y += fontHeight;
                    }
                }
            }

            // Prints one set of one copy; it must come last so that every drawing command above is
            // on the label.
            sb.append("PRINT 1,1\r\n");

            // getBytes with ISO-8859-1 writes one byte per char and replaces characters outside
            // that charset, such as Cyrillic, with '?'.
            byte[] tsplData = sb.toString().getBytes("ISO-8859-1");
            FileLogger.log("TSPL2 command:\n" + sb.toString());
            FileLogger.log("printBarcode: total bytes=" + tsplData.length);

            boolean ok = sendDataBulk(tsplData);
            FileLogger.log("printBarcode: result=" + ok);
            return ok;

        } catch (Exception e) {
            // Any exception, including a null code reaching code.length() or escTspl, ends here
            // and false is returned.
            FileLogger.error("printBarcode error", e);
            return false;
        }
    }

    /** Экранирование для TSPL2 — escape backslash и double quote */
    private String escTspl(String s) {
        // \ → \\  и  " → \[22]
        return s.replace("\\", "\\\\").replace("\"", "\\[22]");
    }

    // -----------------------------------------------------------------------
    // Утилиты DataMatrix
    // -----------------------------------------------------------------------

    /** Проверка: код является табачной маркировкой ЧЗ (29 символов, без AI 01 и без GS). */
    static boolean isTobaccoCode(String code) {
        // A 29-character string containing "AAAA" and not starting with "01" gives true. The same
        // string with a GS inserted gives false, because the GS check runs on the input as given.
        String s = code.replace("\u001D", "");
        boolean hasGs = code.contains("\u001D");
        return s.length() == 29 && !s.startsWith("01") && s.contains("AAAA") && !hasGs;
    }

    /**
     * Генерация TSPL2 BAR-команд для DataMatrix через OkapiBarcode.
     *
     * Использует DataMatrix.getRectangles() для получения списка
     * чёрных прямоугольников (модулей). Каждый rect → команда BAR
     * с учётом масштаба и смещения.
     *
     * Для табачного кода ЧЗ тип данных GS1 не выставляется.
     *
     * @return строка с командами BAR (готовая вставка в TSPL2) или null при ошибке
     */
    static String generateDataMatrixBars(String barcodeText, int offsetX, int offsetY, int scale) {
        try {
            DataMatrix dm = new DataMatrix();
            // With no quiet zone, rectangle coordinates start at the symbol's first module, so the
            // offsets land exactly on the symbol corner.
            dm.setQuietZoneHorizontal(0);
            dm.setQuietZoneVertical(0);
            // Codes that fail the isTobaccoCode test are encoded as GS1 after convertToGs1Brackets
            // adds bracketed AIs; codes that pass are encoded as given.
            if (!isTobaccoCode(barcodeText)) {
                dm.setDataType(Symbol.DataType.GS1);
                String gs1 = convertToGs1Brackets(barcodeText);
                FileLogger.log("OkapiBarcode GS1: " + gs1);
                dm.setContent(gs1);
            } else {
                dm.setContent(barcodeText);
            }

            // Rectangles are in module units; scaling and offset are applied below.
            java.util.List<Rectangle> rects = dm.getRectangles();
            FileLogger.log("OkapiBarcode: " + dm.getWidth() + "x" + dm.getHeight()
                + " rects=" + rects.size() + " scale=" + scale);

            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (Rectangle r : rects) {
                // Координаты в модулях → пиксели
                int px = offsetX + (int) Math.round(r.x * scale);
                int py = offsetY + (int) Math.round(r.y * scale);
                // Width and height are at least 1, so a rectangle that rounds to zero still
                // produces a printable bar.
                int pw = Math.max(1, (int) Math.round(r.width * scale));
                int ph = Math.max(1, (int) Math.round(r.height * scale));
                sb.append("BAR ").append(px).append(",").append(py)
                  .append(",").append(pw).append(",").append(ph).append("\r\n");
                count++;
            }
            FileLogger.log("DataMatrix BAR commands: " + count + " bars, " + sb.length() + " bytes");
            return sb.toString();
        } catch (Exception e) {
            // Any exception from the encoder becomes null, which printBarcode takes as the signal
            // to emit DMATRIX.
            FileLogger.error("generateDataMatrixBars failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Генерация TSPL2-команды BITMAP для DataMatrix через OkapiBarcode.
     */
    static byte[] generateDataMatrixBitmap(String barcodeText, int offsetX, int offsetY, int scale) {
        try {
            DataMatrix dm = new DataMatrix();
            // The quiet zone is one module here, unlike the BAR version, which sets it to zero.
            dm.setQuietZoneHorizontal(1);
            dm.setQuietZoneVertical(1);
            if (!isTobaccoCode(barcodeText)) {
                dm.setDataType(Symbol.DataType.GS1);
                String gs1 = convertToGs1Brackets(barcodeText);
                FileLogger.log("OkapiBarcode GS1: " + gs1);
                dm.setContent(gs1);
            } else {
                dm.setContent(barcodeText);
            }

            int w = dm.getWidth();
            int h = dm.getHeight();
            FileLogger.log("OkapiBarcode: " + w + "x" + h + " scale=" + scale);

            int imgW = w * scale;
            int imgH = h * scale;
            // Rows are rounded up to whole bytes: imgW 150 gives (150 + 7) / 8 = 19 bytes per row.
            int wBytes = (imgW + 7) / 8;
            // All bits start at 0, and only dots inside rectangles are set to 1.
            byte[] imgData = new byte[wBytes * imgH];

            // getRectangles() — список прямоугольников чёрных модулей
            java.util.List<uk.org.okapibarcode.graphics.Rectangle> rects = dm.getRectangles();
            FileLogger.log("OkapiBarcode rectangles: " + rects.size());

            for (uk.org.okapibarcode.graphics.Rectangle r : rects) {
                int sx = (int) Math.round(r.x * scale);
                int sy = (int) Math.round(r.y * scale);
                int sw = (int) Math.round(r.width * scale);
                int sh = (int) Math.round(r.height * scale);
                // Both loops stop at imgH and imgW, so a rectangle reaching past the image is
                // clipped instead of writing outside the array.
                for (int py = sy; py < sy + sh && py < imgH; py++) {
                    for (int px = sx; px < sx + sw && px < imgW; px++) {
                        // Bits are packed most significant first: px 10 sets mask 0x80 >> 2 = 0x20
                        // in byte 1 of its row.
                        imgData[py * wBytes + (px / 8)] |= (0x80 >> (px % 8));
                    }
                }
            }

            // The result ends right after the raw bytes, so whatever command follows must begin
            // with its own CRLF.
            String header = "BITMAP " + offsetX + "," + offsetY + ","
                + wBytes + "," + imgH + ",0,";
            byte[] headerBytes = header.getBytes("ISO-8859-1");
            int totalLen = headerBytes.length + imgData.length;
            byte[] out = new byte[totalLen];
            System.arraycopy(headerBytes, 0, out, 0, headerBytes.length);
            System.arraycopy(imgData, 0, out, headerBytes.length, imgData.length);
            FileLogger.log("BITMAP: img=" + imgW + "x" + imgH
                + " wBytes=" + wBytes + " total=" + out.length);
            return out;

        } catch (Exception e) {
            FileLogger.error("generateDataMatrixBitmap failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Конвертация плоского GS1-кода → формат со скобками [AI].
     */
    static String convertToGs1Brackets(String flat) {
        String s = flat.replace("\u001D", "\u001D");
        StringBuilder sb = new StringBuilder();
        int pos = 0;
        // Walks the string once. At each field boundary it tries a known two-digit AI, and
        // otherwise copies one character. For example, "01" + "12345678901234" + "21ABC" + GS +
        // "93xyz" becomes "[01]12345678901234[21]ABC[93]xyz".
        while (pos < s.length()) {
            String ai  = null;
            int expLen = -1;
            // AIs are recognised only where a field ends, so digits inside a field that is being
            // copied are never read as an AI.
            if (pos + 2 <= s.length()) {
                String two = s.substring(pos, pos + 2);
                if      ("01".equals(two))  { ai = "01"; expLen = 14; }
                else if ("02".equals(two))  { ai = "02"; expLen = 14; }
                else if ("10".equals(two))  { ai = "10"; expLen = -1; }
                else if ("17".equals(two))  { ai = "17"; expLen = 6;  }
                else if ("21".equals(two))  { ai = "21"; expLen = -1; }
                else if ("91".equals(two))  { ai = "91"; expLen = -1; }
                else if ("92".equals(two))  { ai = "92"; expLen = -1; }
                else if ("93".equals(two))  { ai = "93"; expLen = -1; }
            }
            if (ai != null) {
                sb.append("[").append(ai).append("]");
                pos += ai.length();
                // Fixed-length AIs (01 and 02 take 14, 17 takes 6) copy that many characters, or
                // fewer if the string ends early, and do not consume a following GS.
                if (expLen > 0) {
                    int end = Math.min(pos + expLen, s.length());
                    sb.append(s, pos, end);
                    pos = end;
                } else {
                    // Variable-length AIs run up to the next GS, which is consumed and dropped, or
                    // to the end of the string.
                    int sep = s.indexOf('\u001D', pos);
                    if (sep == -1) {
                        sb.append(s.substring(pos));
                        pos = s.length();
                    } else {
                        sb.append(s, pos, sep);
                        pos = sep + 1;
                    }
                }
            } else {
                // Characters that start no known AI, including a GS that follows a fixed-length
                // field, are copied unchanged.
                sb.append(s.charAt(pos));
                pos++;
            }
        }
        return sb.toString();
    }

    /** Извлечь высоту bitmap из TSPL2 команды BITMAP */
    static int extractBitmapHeight(byte[] bitmapCmd) {
        try {
            // Формат: "BITMAP x,y,w,h,0," — h в 4-м параметре
            String header = new String(bitmapCmd, 0, Math.min(60, bitmapCmd.length), "ISO-8859-1");
            String[] parts = header.split(",");
            if (parts.length >= 4) {
                return Integer.parseInt(parts[3].trim());
            }
        } catch (Exception ignored) {}
        // Returned when there are fewer than four fields or the field is not a number.
        return 200; // запасное значение
    }

    /** Обрезка длинных кодов для отображения */
    static String truncateForDisplay(String barcode) {
        if (barcode == null) return "";
        String s = barcode.replace("\u001D", "");
        // This is the same test as isTobaccoCode but without rejecting a GS. The cut point is
        // searched in the unstripped string, so a GS before "AAAA" stays in the result.
        boolean isCis = s.length() == 29 && !s.startsWith("01") && s.contains("AAAA");
        if (isCis) {
            int aaaa = barcode.indexOf("AAAA");
            // If "AAAA" sits at index 0, the CIS cut is skipped and the GS and length rules apply
            // instead.
            if (aaaa > 0) return barcode.substring(0, aaaa);
        }
        int gsIdx = barcode.indexOf('\u001D');
        // Otherwise the text is cut at the first GS not at index 0, and longer strings are cut at
        // 40 characters plus "...". A 50-character code without a GS becomes 43 characters.
        if (gsIdx > 0) return barcode.substring(0, gsIdx);
        if (barcode.length() > 40) return barcode.substring(0, 40) + "...";
        return barcode;
    }

    /** Печать произвольного текста (через USB) */
    public boolean printText(String text) {
        if (!isConnected()) return false;
        try {
            // Fixed 58×30 mm layout with one line at 10,10, independent of settings; the text is
            // only escaped, not wrapped.
            String cmd = "SIZE 58 mm, 30 mm\r\n"
                + "GAP 2 mm, 0 mm\r\n"
                + "CLS\r\n"
                + "TEXT 10,10,\"2\",0,1,1,\"" + escTspl(text) + "\"\r\n"
                + "PRINT 1,1\r\n";
            return sendDataBulk(cmd.getBytes("ISO-8859-1"));
        } catch (Exception e) {
            FileLogger.error("printText error", e);
            return false;
        }
    }

    // -----------------------------------------------------------------------
    // Low-level USB
    // -----------------------------------------------------------------------

    private boolean sendDataBulk(byte[] data) {
        if (connection == null || endpointOut == null) {
            FileLogger.log("sendDataBulk: connection/endpoint NULL");
            return false;
        }
        // Chunks are at most the endpoint's max packet size, or 64 when it reports none. For
        // example, 300 bytes at 64 go out as 64, 64, 64, 64 and 44 in five transfers.
        int maxPacket = endpointOut.getMaxPacketSize();
        if (maxPacket <= 0) maxPacket = 64;
        FileLogger.log("sendDataBulk: total=" + data.length + " maxPacket=" + maxPacket);

        int offset = 0;
        int chunkCount = 0;
        while (offset < data.length) {
            int len = Math.min(data.length - offset, maxPacket);
            // Each transfer blocks for up to 5000 ms, so the calling thread is held until all
            // chunks are sent or one fails.
            int transferred = connection.bulkTransfer(
                endpointOut, data, offset, len, 5000);
            chunkCount++;
            // A negative result stops the job and returns false; chunks already sent are not taken
            // back.
            if (transferred < 0) {
                FileLogger.log("sendDataBulk: chunk #" + chunkCount
                    + " FAILED at offset " + offset
                    + " len=" + len
                    + " transferred=" + transferred);
                return false;
            }
            FileLogger.log("sendDataBulk: chunk #" + chunkCount
                + " offset=" + offset + " len=" + len
                + " transferred=" + transferred);
            // Advances by the count actually written, so a short transfer sends the rest in the
            // next chunk.
            offset += transferred;
        }
        FileLogger.log("sendDataBulk: ALL SENT OK, chunks=" + chunkCount);
        return true;
    }

    static String prepareDataMatrixForTspl(String code) {
        // Returns its argument unchanged.
        return code;
    }

    // -----------------------------------------------------------------------
    // BroadcastReceiver
    // -----------------------------------------------------------------------

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                // The lock is the anonymous receiver itself, so it only serialises calls into this
                // receiver.
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    FileLogger.log("USB permission callback: granted=" + granted
                            + " device=" + device);
                    if (granted) {
                        // A grant without a device extra is ignored and no listener callback
                        // fires.
                        if (device != null) openDevice(device);
                    } else {
                        FileLogger.log("USB permission DENIED");
                        if (connectionListener != null)
                            connectionListener.onError("Доступ к USB устройству отклонён");
                    }
                }
            } catch (Exception e) {
                FileLogger.error("Error in USB permission receiver", e);
            }
        }
    };

    private final BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            try {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                FileLogger.log("USB device detached: " + device);
                // Only the detach of the open printer is handled; other devices are logged and
                // ignored.
                if (device != null && device.equals(printerDevice)) {
                    // disconnect runs before onDisconnected, so the listener already sees
                    // isConnected() as false.
                    disconnect();
                    if (connectionListener != null)
                        connectionListener.onDisconnected();
                }
            } catch (Exception e) {
                FileLogger.error("Error in USB detach receiver", e);
            }
        }
    };

    // -----------------------------------------------------------------------
    // Открытие устройства
    // -----------------------------------------------------------------------

    private void openDevice(UsbDevice device) {
        try {
            // An open connection is released first, so its handle and claimed interface do not leak.
            disconnect();
            printerDevice = device;
            FileLogger.log("openDevice: " + device.getDeviceName());

            // Ищем интерфейс с bulk OUT-endpoint
            UsbInterface targetInterface = null;
            UsbEndpoint  targetEndpoint  = null;

            // Takes the first interface, in index order, that has a bulk OUT endpoint, and the
            // first such endpoint on it. The interface class is not checked here.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface iface = device.getInterface(i);
                for (int j = 0; j < iface.getEndpointCount(); j++) {
                    UsbEndpoint ep = iface.getEndpoint(j);
                    if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK
                            && ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                        targetInterface = iface;
                        targetEndpoint  = ep;
                        break;
                    }
                }
                if (targetInterface != null) {
                    printerInterface = targetInterface;
                    endpointOut      = targetEndpoint;
                    FileLogger.log("openDevice: using interface " + i
                        + " endpoint maxPacket=" + targetEndpoint.getMaxPacketSize());
                    break;
                }
            }

            if (endpointOut == null) {
                FileLogger.log("openDevice: NO bulk OUT endpoint found!");
                if (connectionListener != null)
                    connectionListener.onError("Не удалось найти endpoint принтера");
                return;
            }

            // Null means the device could not be opened; this is reported through onError.
            connection = usbManager.openDevice(device);
            if (connection == null) {
                FileLogger.log("openDevice: openDevice returned null!");
                if (connectionListener != null)
                    connectionListener.onError("Не удалось открыть USB устройство");
                return;
            }

            // With force true, a kernel driver bound to the interface is detached so that the
            // claim can succeed.
            boolean claimed = connection.claimInterface(printerInterface, true);
            FileLogger.log("openDevice: claimInterface=" + claimed);
            if (!claimed) {
                // The connection is closed and cleared, so isConnected stays false.
                connection.close();
                connection = null;
                if (connectionListener != null)
                    connectionListener.onError("Не удалось захватить интерфейс принтера");
                return;
            }

            String name = device.getDeviceName();
            // getProductName exists from API 21. Before that, or when the product name is empty,
            // the device path name is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String prodName = device.getProductName();
                if (prodName != null && !prodName.isEmpty()) name = prodName;
            }

            // SET_CONFIGURATION
            int rc = connection.controlTransfer(
                UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_STANDARD,
                9, // SET_CONFIGURATION
                1, 0,
                null, 0, 5000);
            FileLogger.log("openDevice: SET_CONFIGURATION result=" + rc);

            // CLEAR_HALT на ENDPOINT_OUT — сброс stalled endpoint
            rc = connection.controlTransfer(
                UsbConstants.USB_DIR_OUT
                    | UsbConstants.USB_TYPE_STANDARD
                    | 2, // получатель — endpoint
                1, // CLEAR_FEATURE (ENDPOINT_HALT)
                0, endpointOut.getAddress(),
                null, 0, 5000);
            FileLogger.log("openDevice: CLEAR_HALT endpoint="
                + endpointOut.getAddress() + " result=" + rc);

            // GET_DEVICE_ID (IEEE 1284)
            byte[] devIdBuf = new byte[256];
            // An IEEE 1284 device ID starts with a two-byte length, so the text is read from
            // offset 2 for rc - 2 bytes. A result of 2 or less means no ID text.
            rc = connection.controlTransfer(
                UsbConstants.USB_DIR_IN
                    | UsbConstants.USB_TYPE_CLASS
                    | 1, // получатель — интерфейс
                0, // GET_DEVICE_ID
                0, printerInterface.getId(),
                devIdBuf, devIdBuf.length, 5000);
            if (rc > 2) {
                String devId = new String(devIdBuf, 2, rc - 2, "US-ASCII").trim();
                FileLogger.log("openDevice: DEVICE_ID (" + rc + " bytes): " + devId);
            } else {
                FileLogger.log("openDevice: DEVICE_ID result=" + rc + " (no ID)");
            }

            FileLogger.log("openDevice: CONNECTED as '" + name + "'");
            // Reached only after the endpoint was found, the device opened and the interface
            // claimed, so isConnected() is true here.
            if (connectionListener != null)
                connectionListener.onConnected(name);

        } catch (Exception e) {
            // An exception anywhere in the sequence ends here and is reported through onError with
            // its message.
            FileLogger.error("Error opening device", e);
            if (connectionListener != null)
                connectionListener.onError("Ошибка открытия устройства: " + e.getMessage());
        }
    }
}
