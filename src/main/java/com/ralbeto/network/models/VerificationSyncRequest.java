/*
 * Sends scan results for a verification document, each pairing a code with a result type and scan
 * date.
 */
package com.ralbeto.network.models;

import java.util.List;

public class VerificationSyncRequest {
    public String documentId;
    public List<ScanResult> results;

    public static class ScanResult {
        public String code;
        public String resultType;
        public String scanDate;

        /**
         * Leaves every field null; a code assigned directly afterwards skips the stripping done by
         * the three-argument constructor.
         */
        public ScanResult() {}

        public ScanResult(String code, String resultType, String scanDate) {
            // Strip a leading byte (0x1D GS or 0xE8) from the code.
            this.code = com.ralbeto.network.models.WireCodes.stripLeadingFnc1(code);
            this.resultType = resultType;
            this.scanDate = scanDate;
        }
    }
}
