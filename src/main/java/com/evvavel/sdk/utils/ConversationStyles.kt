/*
 * Holds the conversation stylesheet text. It starts from the stored copy, or from the bundled
 * conversationStyles.css when nothing is stored. fetch() replaces and stores the text from the
 * server. On failure the current text stays, and the bundled default is used only if the current
 * text is empty.
 */
package com.evvavel.sdk.utils

import com.evvavel.sdk.net.EvvavelApi

object ConversationStyles {
    private const val CURRENT_STYLES_KEY = "CONVERSATION_STYLES_KEY"
    var current: String = ""
    var defaultStyles: String = ""

    init {
        defaultStyles = LibUtils.readFromFile("conversationStyles.css")
        current = LibUtils.readStringFromLocalStorage(CURRENT_STYLES_KEY)
        if (current.isEmpty() && defaultStyles.isNotEmpty())
            current = defaultStyles
    }

    suspend fun fetch() {
        try {
            current = EvvavelApi.service.getConversationStyles()
            LibUtils.saveStringToLocalStorage(CURRENT_STYLES_KEY, current)
        } catch (ex: Exception) {
            ex.printStackTrace()
            if (current.isEmpty() && defaultStyles.isNotEmpty())
                current = defaultStyles
        }
    }
}
