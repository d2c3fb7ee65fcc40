// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. The store the engine writes every answer to and reads previous values and
// visit counts from (for keyword expressions); the app implements it (EvvavelDataExecutor).
package com.evvavel.sdk.logic;

import java.util.HashMap;

/**
 * Per-user record of answers. The engine calls addStateRecord for every answer (key = the state's
 * "save_as", else its id); KeywordManager reads the previous values and visit counts.
 */
public abstract class DataExecutor {
    public abstract void addStateRecord(String userName, String resultKey, String resultValue);

    /** Result key → number of times it was answered. */
    public abstract HashMap<String, Integer> getVisitCountsForUser(String userName);

    /** Result key → the value answered before the current one. */
    public abstract HashMap<String, String> getPreviousValuesForUser(String userName);
}
