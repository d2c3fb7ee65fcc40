package com.evvavel.sdk.dataexecutor

import java.io.Serializable

/**
 * Every value a user gave for one result key, oldest first, and how often the key was visited.
 * Saved with Java serialization, so the fields and serialVersionUID must stay as they are.
 */
internal data class StateRecord(
  val userName: String,
  val resultKey: String,
  val resultValues: ArrayList<StateRecordValue>?,
  var visitsCount: Int
) : Serializable {
  companion object {
    private const val serialVersionUID = 1L
  }
}
