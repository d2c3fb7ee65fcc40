/*
 * Keeps per-user, per-key records of result values in memory, read once from a private app file by
 * Java serialization at construction and written back only when saveStateRecords is called.
 * addStateRecord appends values tagged with the session id, and the two getters read counts and
 * previous values for one user from the same list. Records added after the last save exist only in
 * memory.
 */
package com.evvavel.sdk.dataexecutor

import android.content.Context
import com.evvavel.sdk.logic.DataExecutor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import timber.log.Timber

internal class EvvavelDataExecutor(
  /**
   * SDK session id; values recorded in the current session are not reported as previous values
   */
  private val sessionId: String,
  private val context: Context
) : DataExecutor() {
  companion object {
    private const val RECORDS_FILE_NAME = "stateRecordsData.data"
  }

  /**
   * Stays null until a load succeeds or addStateRecord runs; while null, saves write nothing and
   * both getters return empty maps.
   */
  private var stateRecords: ArrayList<StateRecord>?

  init {
    stateRecords = null
    // A missing, unreadable or non-list file is logged and leaves the list null, so the executor
    // starts empty.
    loadStateRecords()
  }

  /**
   * Replaces the whole file with the current list; any exception is only logged at debug level.
   */
  fun saveStateRecords() {
    if (stateRecords != null) {
      try {
        val fos: FileOutputStream = context.openFileOutput(RECORDS_FILE_NAME,
          Context.MODE_PRIVATE)
        val os = ObjectOutputStream(fos)
        os.writeObject(stateRecords)
        os.close()
        fos.close()
      } catch (e: Exception) {
        Timber.d(e.message)
      }
    }
  }

  private fun loadStateRecords() {
    try {
      val fis: FileInputStream = context.openFileInput(RECORDS_FILE_NAME)
      // use() closes both streams, also when reading throws.
      fis.use {
        ObjectInputStream(fis).use { ois ->
          stateRecords = ois.readObject() as? ArrayList<StateRecord>
        }
      }
    } catch (e: Exception) {
      Timber.d(e.message)
    }
  }

  override fun addStateRecord(userName: String?, resultKey: String?, resultValue: String?) {
    if (stateRecords == null) {
      stateRecords = ArrayList()
    }

    // A null value is stored as an empty string, tagged with this session so
    // getPreviousValuesForUser can tell it apart.
    val stateRecordValue = StateRecordValue(resultValue ?: "", sessionId)
    // Records are matched on userName plus resultKey, a null one stored and matched as empty. A
    // repeat appends the value and increments visitsCount.
    val existingRecord = stateRecords?.find { it.userName == userName.orEmpty() && it.resultKey == resultKey.orEmpty() }

    existingRecord?.apply {
      visitsCount++
      resultValues?.add(stateRecordValue)
    } ?: run {
      val newRecordValues = arrayListOf(stateRecordValue)
      val newRecord = StateRecord(userName = userName.orEmpty()
        , resultKey = resultKey.orEmpty()
        , resultValues = newRecordValues
        , visitsCount = 1)
      stateRecords?.add(newRecord)
    }
  }

  /**
   * Maps each of the user's resultKeys to its visitsCount; a null userName matches records stored
   * under an empty name.
   */
  override fun getVisitCountsForUser(userName: String?): HashMap<String, Int> {
    val visitCounts = HashMap<String, Int>()

    stateRecords?.forEach { record ->
      if (record.userName == userName.orEmpty()) {
        visitCounts[record.resultKey] = record.visitsCount
      }
    }

    return visitCounts
  }

  override fun getPreviousValuesForUser(userName: String?): HashMap<String, String> {
    val previousValues = HashMap<String, String>()
    val userRecords = stateRecords?.filter { it.userName == userName.orEmpty() }

    userRecords?.forEach { record ->
      val resultValues = record.resultValues

      // With values [a, b, c] the second-to-last, b, is reported whatever its session; a single
      // value is reported only if an earlier session recorded it.
      if (resultValues != null && resultValues.size > 0) {
        if (resultValues.size > 1) {
          previousValues[record.resultKey] = resultValues[resultValues.lastIndex - 1].value
        } else {
          resultValues.lastOrNull()?.let { lastValue ->
            if (lastValue.session != sessionId) previousValues[record.resultKey] = lastValue.value
          }
        }
      }
    }

    return previousValues
  }
}
