/*
 * Runs an event-driven state machine for subclasses. Each event given to edsmProcessEvent is
 * mapped to a target state by the subclass's getNextState, and processState runs when that state
 * is entered. The first event always runs processState, even when it maps back to the
 * constructor's starting state. Later events that map to the current state are skipped.
 */
package com.belnozo.systemupdate.statemachine;

import android.util.Log;

public abstract class EventDrivenStateMachine {

    private static String   TAG = "event-driven-state-machine";

    private int currentState;
    private int nextState;
    private boolean initialized = false;

    public EventDrivenStateMachine(int initState) {
        Log.i(TAG, "EventDrivenStateMachine()+");
        this.currentState = initState;
        // -1 only marks that no event has been handled yet; the first event overwrites it.
        this.nextState =  -1;
    }

    public void edsmProcessEvent(int evtId)
    {
        // getNextState runs before currentState changes, so the subclass can read
        // edsmGetCurrentState when it picks the transition.
        this.nextState = this.getNextState(evtId);
        if (!initialized)
        {
            initialized = true;
            this.currentState = this.nextState;
            Log.i(TAG, "processEvent: initial status " + this.currentState);
            this.processState(this.currentState);
        }
        else if (this.currentState != this.nextState)
        {
            Log.i(TAG, "processEvent: transition from " + this.currentState
                    + " to " + this.nextState);
            this.currentState = this.nextState;
            this.processState(this.currentState);
        }
        else
        {
            Log.i(TAG, "processEvent: skipping processState, next state is equal to current state");
        }
    }

    protected int edsmGetCurrentState() {
        return this.currentState;
    }

    protected abstract void processState(int stateId);

    protected abstract int getNextState(int eventId);
}
