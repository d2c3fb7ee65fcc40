// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. The running conversation as seen from outside the engine.
package com.evvavel.sdk.logic;

import java.util.ArrayList;

/**
 * The conversation the StateMachine runs; gives the activity the texts to pre-cache.
 */
public class Assessment {
    private final StateMachine stateMachine;

    Assessment(StateMachine stateMachine) {
        this.stateMachine = stateMachine;
    }

    /**
     * The avatar speech texts (keywords filled) of up to count states that can follow stateID:
     * nearest first, along its choices' next states, its "next_on" targets and its "next".
     */
    public ArrayList<String> getAvatarSpeechTexts(String stateID, int count) {
        return stateMachine.nextSpeechTexts(stateID, count);
    }
}
