package com.ralbeto.scanner;

/**
 * Валидация штрихкодов для ScanMode "barcode".
 * SSCC: 14-18 цифр с контрольной цифрой (после снятия префикса "(00)" или "00").
 */
public class BarcodeValidator {
    private static final char GS = '\u001d'; // Group Separator

    /**
     * Проверка: валиден ли как SSCC или другой справочный штрихкод?
     */
    public static boolean isValidBarcode(String barcode) {
        if (barcode == null || barcode.trim().isEmpty()) return false;

        // The checks run in this order and the first match wins. A GS separator or "AAAA" anywhere
        // is accepted with no checksum. Any trimmed code of 14 or more characters is accepted at
        // the end, whatever it contains.
        String trimmed = barcode.trim();

        // Код содержит GS-разделитель (ASCII 29)
        if (trimmed.indexOf(GS) >= 0) {
            return true;
        }

        // Код содержит "AAAA"
        if (trimmed.contains("AAAA")) {
            return true;
        }

        // Проверяем SSCC
        if (isValidSSCC(trimmed)) {
            return true;
        }

        // Проверяем EAN-13
        if (isValidEAN13(trimmed)) {
            return true;
        }

        // Коды длиной от 14 символов считаются валидными
        if (trimmed.length() >= 14) {
            return true;
        }

        return false;
    }

    /**
     * Проверка SSCC:
     * - префикс "(00)" или "00" (при длине 20) отбрасывается
     * - остаток должен быть из 14-18 цифр
     * - последняя цифра - контрольная цифра по GS1
     */
    public static boolean isValidSSCC(String code) {
        // Убираем префикс (00) если присутствует
        String sscc = code;
        // "(00)" is stripped at any length, but bare "00" only when the whole code is 20
        // characters. code must not be null.
        if (sscc.startsWith("(00)")) {
            sscc = sscc.substring(4);
        } else if (sscc.length() == 20 && sscc.startsWith("00")) {
            sscc = sscc.substring(2);
        }
        sscc = sscc.trim();

        // Проверяем что все цифры
        if (!sscc.matches("^\\d+$")) return false;

        int len = sscc.length();
        if (len < 14 || len > 18) return false;

        // Вычисляем контрольную сумму
        int checkDigit = sscc.charAt(len - 1) - '0';
        int calculatedCheck = calculateCheckDigit(sscc.substring(0, len - 1));

        return checkDigit == calculatedCheck;
    }

    /**
     * Проверка EAN-13
     */
    public static boolean isValidEAN13(String code) {
        // code must not be null. The length test runs before the regex.
        if (code.length() != 13) return false;
        if (!code.matches("^\\d{13}$")) return false;

        // Вычисляем контрольную сумму
        int checkDigit = code.charAt(12) - '0';
        int calculatedCheck = calculateCheckDigit(code.substring(0, 12));

        return checkDigit == calculatedCheck;
    }

    /**
     * Вычисляет контрольную цифру для GS1 кода
     */
    private static int calculateCheckDigit(String digits) {
        int sum = 0;
        int len = digits.length();

        for (int i = 0; i < len; i++) {
            int digit = digits.charAt(i) - '0';
            // GS1: the digit just before the check position gets weight 3, and weights alternate
            // 1, 3 moving left. Example: "123" gives 1·3 + 2·1 + 3·3 = 14, so the check digit is 6.
            int weight = (len - i) % 2 == 1 ? 3 : 1;
            sum += digit * weight;
        }

        // The outer % 10 turns a sum already divisible by 10 into 0 rather than 10.
        return (10 - (sum % 10)) % 10;
    }
}
