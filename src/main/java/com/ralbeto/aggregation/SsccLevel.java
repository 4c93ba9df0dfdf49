/*
 * Mutable holder for one packaging level, made of a digit, a display name and an expected count,
 * which stays 0 unless the three-argument constructor or a caller sets it.
 */
package com.ralbeto.aggregation;

public class SsccLevel {
    public String digit;
    public String name;
    /** Ожидаемое количество на уровне */
    public int expectedCount;

    public SsccLevel() {}

    public SsccLevel(String digit, String name) {
        this.digit = digit;
        this.name = name;
    }

    public SsccLevel(String digit, String name, int expectedCount) {
        this.digit = digit;
        this.name = name;
        this.expectedCount = expectedCount;
    }
}
