/*
 * Keeps the avatar and voice choices in local storage and turns avatar ids into model paths. The
 * four string properties read and write storage on every access. The avatar list lives in memory
 * instead: it is loaded from storage the first time the object is used, and fetch() replaces it
 * and writes it back as JSON. getUrlById looks the id up in that list, falls back to the stored
 * default name, and returns a bundled path or a remote URL depending on that name.
 */
package com.evvavel.sdk.utils

import com.google.gson.Gson
import com.evvavel.sdk.model.avatars.Avatar
import com.evvavel.sdk.model.avatars.AvatarsConfig
import com.evvavel.sdk.net.EvvavelApi

object AvatarSettings {
    private const val ENGINE_ID_KEY = "ENGINE_ID_KEY"
    private const val VOICE_ID_KEY = "VOICE_ID_KEY"
    private const val LANGUAGE_ID_KEY = "LANGUAGE_ID_KEY"
    private const val DEFAULT_AVATAR_NAME_KEY = "DEFAULT_AVATAR_NAME_KEY"
    private const val AVATARS_CONFIG_KEY = "CURRENT_AVATARS_CONFIG_KEY"

    /**
     * Only these names get a local "hosts/" path from getUrlById; any other name resolves to the
     * remote URL.
     */
    private val bundledAvatars = arrayOf("Molly", "NasFemale", "NasMale", "Olivia", "Xu")
    private var avatarsConfig = AvatarsConfig(listOf())

    var engineId: String
        get() = LibUtils.readStringFromLocalStorage(ENGINE_ID_KEY)
        set(value) = LibUtils.saveStringToLocalStorage(ENGINE_ID_KEY, value)

    var voiceId: String
        get() = LibUtils.readStringFromLocalStorage(VOICE_ID_KEY)
        set(value) = LibUtils.saveStringToLocalStorage(VOICE_ID_KEY, value)

    var languageId: String
        get() = LibUtils.readStringFromLocalStorage(LANGUAGE_ID_KEY)
        set(value) = LibUtils.saveStringToLocalStorage(LANGUAGE_ID_KEY, value)

    var defaultAvatarName: String
        get() = LibUtils.readStringFromLocalStorage(DEFAULT_AVATAR_NAME_KEY)
        set(value) = LibUtils.saveStringToLocalStorage(DEFAULT_AVATAR_NAME_KEY, value)

    /**
     * Runs once, on first access to the object; an empty stored string keeps the empty config.
     */
    init {
        val savedConfig = LibUtils.readStringFromLocalStorage(AVATARS_CONFIG_KEY)
        if (savedConfig.isNotEmpty()) {
            avatarsConfig = Gson().fromJson(savedConfig, AvatarsConfig::class.java)
        }
    }

    /**
     * Stores the default name, then the three voice ids through setAvatarVoice.
     */
    fun setAvatarDefaults(defaultAvatarName: String, eid: String, lid: String, vid: String) {
        AvatarSettings.defaultAvatarName = defaultAvatarName
        setAvatarVoice(eid, lid, vid)
    }

    fun setAvatarVoice(engineId: String, languageId: String, voiceId: String) {
        AvatarSettings.engineId = engineId
        AvatarSettings.languageId = languageId
        AvatarSettings.voiceId = voiceId
    }

    /**
     * Example: if id 3 matches an avatar named "Olivia", the result is "hosts/Olivia.oa1". If
     * nothing matches, or the match has an empty name, defaultAvatarName is used instead, and a
     * name not in bundledAvatars gets the remote URL.
     */
    fun getUrlById(avatarId: Int): String {
        var avatarName = defaultAvatarName
        if (avatarsConfig.avatars.isNotEmpty()) {
            var avatar: Avatar? = null
            // The first avatar with a matching id wins.
            for (av in avatarsConfig.avatars) {
                if (av.id == avatarId) {
                    avatar = av
                    break
                }
            }
            if (avatar != null && avatar.name.isNotEmpty()) {
                avatarName = avatar.name
            }
        }
        return if (bundledAvatars.contains(avatarName))
            "hosts/$avatarName.oa1"
        else
            "https://assets.example/avatars/$avatarName.oa1"
    }

    /**
     * This is always the local path, even when the default name is not in bundledAvatars.
     */
    val defaultAvatarUrl: String
        get() = "hosts/$defaultAvatarName.oa1"

    suspend fun fetch() {
        try {
            avatarsConfig = EvvavelApi.service.getAvatarsConfig()
            // The list is saved only after the call returns, so the next init loads the last list
            // that was fetched.
            LibUtils.saveStringToLocalStorage(AVATARS_CONFIG_KEY, Gson().toJson(avatarsConfig))
        } catch (ex: Exception) {
            // The list from storage or the last fetch stays.
            ex.printStackTrace()
        }
    }
}
