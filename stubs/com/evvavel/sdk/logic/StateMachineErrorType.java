// Stand-in for the maker's native conversation engine (libnativestatemachine, with its Java side),
// which cannot be had. Errors the stand-in engine reports through
// ActionExecutor.didReceiveErrorInStateMachine.
package com.evvavel.sdk.logic;

/**
 * Kind of error reported to ActionExecutor.didReceiveErrorInStateMachine.
 */
public enum StateMachineErrorType {
    /** A conversation, dynamic state or inner conversation JSON could not be read. */
    INVALID_JSON,
    /** startWithProcedureID was given a procedure id with no conversation JSON set. */
    UNKNOWN_PROCEDURE_ID,
    /** A next, jump or start target names no state. */
    STATE_NOT_FOUND
}
