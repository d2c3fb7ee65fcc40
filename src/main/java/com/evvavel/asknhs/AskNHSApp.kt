/*
 * Adds this app's avatar defaults and service finder on top of the shared base setup, which
 * super.onCreate completes first.
 */
package com.evvavel.asknhs

import com.evvavel.EvvavelAppBase
import com.evvavel.asknhs.servicefinder.AskNHSServiceFinderManager
import com.evvavel.sdk.utils.AvatarSettings
import com.evvavel.sdk.utils.LibUtils

class AskNHSApp : EvvavelAppBase() {

    override fun onCreate() {
        super.onCreate()

        AvatarSettings.setAvatarDefaults("Olivia", "3", "1", "4")
        LibUtils.serviceFinderManager = AskNHSServiceFinderManager()
    }
}
