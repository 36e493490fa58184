/*
 * Lists the timer states for the night light and lullaby controls, each with an id from 0 to 4, a
 * length in seconds and whether the LEDs are lit. The boolean constructor builds the off state (0
 * seconds) and the untimed on state (-1); the minutes constructor builds the timed states with the
 * LEDs lit. LIGHT_STATES_ARRAY and LULLABY_STATES_ARRAY pair each id, in id order, with label and
 * control drawables and a seconds value equal to getTimeInSeconds. valueById maps an id back to
 * its state.
 */
package com.cyroren.withbaby.common.enums;

import com.cyroren.withbaby.R;
import com.cyroren.withbaby.ui.common.component.State;

/** Contains information about the lights timer state. */
public enum TimerStateEnum {

    STATE_OFF(0, false),
    /**
     * 3 minutes becomes 3 * 60 = 180 seconds, the same value given for this state in both State
     * arrays.
     */
    STATE_3_MIN(1, 3),
    STATE_15_MIN(2, 15),
    STATE_60_MIN(3, 60),
    /**
     * ledEnabled true with no duration gives timeInSeconds -1, matching the -1 in both State
     * arrays.
     */
    STATE_ON(4, true);

    public static final TimerStateEnum[] ALL_VALUES = values();

    /** {@link TimerStateEnum} to R-image id. */
    public static final State[] LIGHT_STATES_ARRAY = new State[]{
            new State(STATE_OFF.getId(), R.drawable.label_off, R.drawable.nightlight_control_off, 0),
            new State(STATE_3_MIN.getId(), R.drawable.label_time, R.drawable.nightlight_control_on, 180),
            new State(STATE_15_MIN.getId(), R.drawable.label_time, R.drawable.nightlight_control_on, 900),
            new State(STATE_60_MIN.getId(), R.drawable.label_time, R.drawable.nightlight_control_on, 3600),
            new State(STATE_ON.getId(), R.drawable.label_on, R.drawable.nightlight_control_on, -1)
    };

    /**
     * The seconds values repeat those of the constants, so a duration change must be made here, in
     * LIGHT_STATES_ARRAY and in the enum constant.
     */
    public static final State[] LULLABY_STATES_ARRAY = new State[]{
            new State(STATE_OFF.getId(), R.drawable.label_off, R.drawable.lullaby_control_off, 0),
            new State(STATE_3_MIN.getId(), R.drawable.label_time, R.drawable.lullaby_control_on, 180),
            new State(STATE_15_MIN.getId(), R.drawable.label_time, R.drawable.lullaby_control_on, 900),
            new State(STATE_60_MIN.getId(), R.drawable.label_time, R.drawable.lullaby_control_on, 3600),
            new State(STATE_ON.getId(), R.drawable.label_on, R.drawable.lullaby_control_on, -1)
    };

    /**
     * Does a linear scan and returns null for an id outside 0 to 4.
     */
    public static final TimerStateEnum valueById(final int mId) {
        TimerStateEnum befound = null;
        for (TimerStateEnum tse : ALL_VALUES) {
            if (tse.id == mId) {
                befound = tse;
                break;
            }
        }
        return befound;
    }

    private final int id;
    private final int timeInSeconds;
    private final boolean ledEnabled;

    /** {@link #STATE_OFF} and {@link #STATE_ON}. */
    private TimerStateEnum(int id, boolean ledEnabled) {
        this.id = id;
        if (ledEnabled) {
            // -1 marks the untimed on state, and 0 marks off.
            this.timeInSeconds = -1;
        } else {
            this.timeInSeconds = 0;
        }
        this.ledEnabled = ledEnabled;
    }

    /** {@link #STATE_3_MIN}, {@link #STATE_15_MIN} and {@link #STATE_60_MIN}. */
    private TimerStateEnum(int id, int timeInMinutes) {
        this.id = id;
        // For example, 60 minutes gives 3600 seconds.
        this.timeInSeconds = timeInMinutes * 60;
        this.ledEnabled = true;
    }

    /** Returns the state id. */
    public int getId() {
        return id;
    }

    /** Returns the length in the current state, in seconds. */
    public int getTimeInSeconds() {
        return timeInSeconds;
    }

    /** Returns whether the LEDs are on or off in the current state. */
    public boolean isLedEnabled() {
        return ledEnabled;
    }
}
