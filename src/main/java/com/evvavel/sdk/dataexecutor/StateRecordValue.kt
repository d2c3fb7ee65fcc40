package com.evvavel.sdk.dataexecutor

import java.io.Serializable

/**
 * One recorded value and the session it was given in.
 */
internal data class StateRecordValue(
  val value: String,
  val session: String
) : Serializable {
  companion object {
    private const val serialVersionUID = 1L
  }
}
