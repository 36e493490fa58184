/*
 * Package-private holder of four ints set by the constructor: a state ID, indicator icon and
 * button resource IDs, and a timer duration.
 */
package com.cyroren.withbaby.ui.common.component;

public final class State {

    int mStateID;
    int mIndicatorIconResourceId;
    int mIndicatorButtonResourceId;
    int mTimerDuration;

    public State(int aStateID, int aIndicatorImageResourceID, int aIndicatorButtonResourceID, int aTimerDuration) {
        mStateID = aStateID;
        mIndicatorIconResourceId = aIndicatorImageResourceID;
        mIndicatorButtonResourceId = aIndicatorButtonResourceID;
        mTimerDuration = aTimerDuration;
    }
}
