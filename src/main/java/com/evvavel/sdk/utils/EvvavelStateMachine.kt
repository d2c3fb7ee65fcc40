/*
 * Holds a single StateMachine built from conversation and settings JSON. getInstance() builds it
 * on first call, and createNewInstance() replaces it, by default from ConversationsAndSettings.
 * Both strings are trimmed before use, and the build version is tagged with an Android prefix.
 */
package com.evvavel.sdk.utils

import com.evvavel.sdk.logic.StateMachine

object EvvavelStateMachine {
    private const val ANDROID_PLATFORM_PREFIX = "Android_"
    private var stateMachine: StateMachine? = null

    fun getInstance(): StateMachine {
        if (stateMachine == null) {
            createNewInstance()
        }
        return stateMachine!!
    }

    /** Property form of getInstance() for Kotlin callers. */
    val instance: StateMachine @JvmName("instanceProp") get() = getInstance()

    fun createNewInstance(
        conversations: String = ConversationsAndSettings.conversationsJSON,
        settings: String = ConversationsAndSettings.settingsJSON
    ) {
        // Strips leading and trailing characters up to and including the space character
        fun String.trimInternal(): String {
            // Steps forward from the front until it finds a character above the space, then steps
            // back from the end the same way. Example: "\n {a} \t" becomes "{a}". An empty or
            // all-whitespace string ends with startIndex past endIndex and returns "".
            var startIndex = 0
            var endIndex = this.length - 1
            var startFound = false

            while (startIndex <= endIndex) {
                val index = when {
                    startFound -> endIndex
                    else -> startIndex
                }
                val match = when {
                    this[index] <= ' ' -> true
                    else -> false
                }
                when {
                    startFound -> {
                        when (match) {
                            true -> endIndex--
                            false -> break
                        }
                    }
                    else -> {
                        when (match) {
                            true -> startIndex++
                            false -> startFound = true
                        }
                    }
                }
            }

            // endIndex is inclusive, hence the +1.
            return subSequence(startIndex, endIndex+1).toString()
        }

        // Any earlier instance is dropped; the settings go onto the new machine after it is
        // created.
        stateMachine = StateMachine.createWithJson(conversations.trimInternal())
        stateMachine?.userSettingsJson = settings.trimInternal()

        val buildVersion = "${ANDROID_PLATFORM_PREFIX}3.13.1"
        stateMachine?.buildVersion = buildVersion
    }
}
