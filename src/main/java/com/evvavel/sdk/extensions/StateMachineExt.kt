/*
 * Overloads that wrap key–value pairs in a HashMap for StateMachine.receivedResult; for duplicate
 * keys the last pair wins.
 */
package com.evvavel.sdk.extensions

import com.evvavel.sdk.logic.StateMachine

internal fun StateMachine.receivedResult(vararg result: Pair<String, String>) =
        receivedResult(hashMapOf(*result))

internal fun StateMachine.receivedResult(key: String, value: String) =
        receivedResult(hashMapOf(Pair(key, value)))
