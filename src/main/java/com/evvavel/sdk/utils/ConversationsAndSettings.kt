package com.evvavel.sdk.utils

/**
 * The conversations list and the user settings as loaded from the server, both raw JSON text. An
 * empty conversationsJSON means no conversations have been loaded.
 */
object ConversationsAndSettings {
    var conversationsJSON: String = ""
    var settingsJSON: String = ""
}
