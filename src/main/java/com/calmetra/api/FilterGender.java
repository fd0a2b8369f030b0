/*
 * Pairs each gender filter with a fixed integer code, NOT_FILTERED being 0.
 */
package com.calmetra.api;

public enum FilterGender {
    NOT_FILTERED(0),
    BOYS(1),
    GIRLS(2),
    COED(3);

    FilterGender(int type) {
        this.mType = type;
    }

    private int mType;

    public int getIntValue() {
        return this.mType;
    }
}
