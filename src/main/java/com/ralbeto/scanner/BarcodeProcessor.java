/*
 * Static helpers that map a ZXing result format to a type string and apply length-only checks to
 * scanned text. DATA_MATRIX maps to "datamatrix"; any other format yields "barcode".
 */
package com.ralbeto.scanner;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

public class BarcodeProcessor {

    public static String getBarcodeType(Result result) {
        BarcodeFormat format = result.getBarcodeFormat();

        if (format == BarcodeFormat.DATA_MATRIX) {
            return "datamatrix";
        } else if (format == BarcodeFormat.EAN_13 ||
                format == BarcodeFormat.EAN_8 ||
                format == BarcodeFormat.CODE_128 ||
                format == BarcodeFormat.CODE_39) {
            return "barcode";
        }

        return "barcode"; // По умолчанию
    }

    /**
     * An 11-character string passes and a 10-character one fails; content is not inspected.
     */
    public static boolean isValidDataMatrix(String code) {
        // Базовая проверка Datamatrix кода
        return code != null && code.length() > 10;
    }

    public static boolean isValidBarcode(String code) {
        // Базовая проверка: код не пустой
        return code != null && code.length() > 0;
    }
}
