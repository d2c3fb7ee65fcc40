package com.evvavel

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.evvavel.sdk.api.EvvavelWidget

/**
 * A host app's part of embedding the SDK (README, "Embedding the SDK"): on create it starts the
 * check-in conversation for a user of the stand-in server and keeps what the contract returns.
 */
class HostAppExample : ComponentActivity() {
    /** The conversation's result (fullResults and its conversationOutput), once it finished. */
    var result: EvvavelWidget.EvvavelActivityResult? = null
    /** One of EvvavelWidget's error codes when loading failed, else 0. */
    var errorCode = 0

    private val conversation = registerForActivityResult(EvvavelWidget.EvvavelActivityContract()) { result = it }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        start("alex@example.com", "Password1", "demo_checkin")
    }

    fun start(userName: String, password: String, procedureId: String) {
        EvvavelWidget.initialize(this, conversation, userName, password, procedureId,
            language = "en", onLoadError = { errorCode = it })
    }
}
