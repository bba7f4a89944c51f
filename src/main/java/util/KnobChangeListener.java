/*
 * Integer-valued callbacks that knob views report through during a drag.
 */
package util;

/**
 * Told the knob's value when a touch starts, while it moves and when it is released.
 */
public interface KnobChangeListener {
    void onStartChange(int value);

    void onChange(int value);

    void onStopChange(int value);
}
