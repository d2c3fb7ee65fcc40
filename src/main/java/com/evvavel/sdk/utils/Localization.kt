/*
 * Looks up UI strings by key in a translation fetched for a language code and kept in local
 * storage, with the bundled general.json as the fallback. Both are loaded on first access to the
 * object. fetch() replaces the current translation and its code. updateRequired tells callers when
 * the stored code differs from the device language.
 */
package com.evvavel.sdk.utils

import com.evvavel.sdk.net.EvvavelApi
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

object Localization {
    private const val CURRENT_TRANSLATION_KEY = "CURRENT_TRANSLATION_KEY"
    private const val CURRENT_LANGUAGE_CODE_KEY = "CURRENT_LANGUAGE_CODE_KEY"
    /** Id of the actions state in the engine's conversation format (the target of jumpToState). */
    const val TAG_ACTIONS = "actions"

    private var defaultTranslation: JSONObject = JSONObject()
    private var currentTranslation: JSONObject = JSONObject()
    var currentLanguageCode: String = ""
        private set

    init {
        restoreDefaultTranslation()
        restoreCurrentTranslation()
    }

    private fun restoreDefaultTranslation() {
        val source = LibUtils.readFromFile("general.json")
        try {
            defaultTranslation = JSONObject(source)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    private fun restoreCurrentTranslation() {
        // The code is read before the JSON is parsed, so it is restored even when the stored
        // translation is empty or invalid, in which case the previous currentTranslation stays.
        currentLanguageCode = LibUtils.readStringFromLocalStorage(CURRENT_LANGUAGE_CODE_KEY)
        val source = LibUtils.readStringFromLocalStorage(CURRENT_TRANSLATION_KEY)
        try {
            currentTranslation = JSONObject(source)
        } catch (ex: JSONException) {
            ex.printStackTrace()
        }
    }

    private val systemLanguageCode: String
        get() {
            val locale = Locale.getDefault()
            var lang = locale.language
            // The Simplified Chinese script maps to "yue"; every other locale uses its plain
            // language code.
            if (lang == "zh" && locale.script.lowercase() == "hans")
                lang = "yue"
            return lang
        }

    val updateRequired: Boolean
        get() = currentLanguageCode != systemLanguageCode

    suspend fun fetch(languageCode: String = systemLanguageCode) {
        // An empty argument falls back to the device language.
        val langCode = languageCode.ifEmpty(::systemLanguageCode)
        try {
            val result = EvvavelApi.service.getTranslation(langCode)
            // Parsing happens before the code is set or anything is saved, so a malformed reply
            // leaves the stored pair untouched.
            currentTranslation = JSONObject(result)
            currentLanguageCode = langCode
            LibUtils.saveStringToLocalStorage(CURRENT_TRANSLATION_KEY, result)
            LibUtils.saveStringToLocalStorage(CURRENT_LANGUAGE_CODE_KEY, currentLanguageCode)
        } catch (ex: Exception) {
            ex.printStackTrace()
            // Puts the in-memory code and translation back to what storage holds.
            restoreCurrentTranslation()
        }
    }

    /**
     * Tries the current translation, then the default, then returns "". Each missing key prints a
     * stack trace.
     */
    fun getString(key: String): String {
        return try {
            currentTranslation.getString(key)
        } catch (ex: JSONException) {
            ex.printStackTrace()
            try {
                defaultTranslation.getString(key)
            } catch (ex2: JSONException) {
                ex2.printStackTrace()
                ""
            }
        }
    }
}
