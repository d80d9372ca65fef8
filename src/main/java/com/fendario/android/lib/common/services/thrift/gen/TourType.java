package com.fendario.android.lib.common.services.thrift.gen;

import org.apache.thrift.TEnum;

public enum TourType implements TEnum {
    /**
     * These numbers are what gets serialized, not the ordinal; keep them fixed and mirror any
     * addition in findByValue's switch.
     */
    SINGLE(0),
    BUNDLE(1);

    private final int value;

    private TourType(int value) {
        this.value = value;
    }

    @Override
    public int getValue() {
        return value;
    }

    /**
     * Find a the enum type by its integer value,
     * as defined in the Thrift IDL.
     * @return null if the value is not found.
     */
    public static TourType findByValue(int value) {
        switch (value) {
            case 0:
                return SINGLE;
            case 1:
                return BUNDLE;
            default:
                return null;
        }
    }
}
