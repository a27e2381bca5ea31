/*
 * Maps each training mode to the integer sent to the runtime service; fromWireValue scans all
 * constants and returns NONE for any unknown value, so 9 decodes to NONE.
 */
package com.valratra.bridge;

public enum MotorTrainingMode {
    NONE(0),
    FREE_WEIGHT(1),
    ECCENTRIC_OVERLOAD(2),
    VISCOUS(3),
    ELASTIC(4),
    ISOKINETIC_SPOTTING(5),
    SPOTTER(6);

    private final int wireValue;

    MotorTrainingMode(int wireValue) {
        this.wireValue = wireValue;
    }

    public int wireValue() {
        return wireValue;
    }

    public static MotorTrainingMode fromWireValue(int value) {
        for (MotorTrainingMode mode : values()) {
            if (mode.wireValue == value) {
                return mode;
            }
        }
        return NONE;
    }
}
