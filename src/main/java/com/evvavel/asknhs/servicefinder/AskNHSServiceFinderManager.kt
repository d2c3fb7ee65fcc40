/*
 * Implements IServiceFinderManager by starting AskNHSServiceFinderActivity for a result, which
 * returns to the given activity under requestCode.
 */
package com.evvavel.asknhs.servicefinder

import com.evvavel.asknhs.AskNHSServiceFinderActivity
import com.evvavel.sdk.servicefinder.IServiceFinderManager
import com.evvavel.sdk.ui.EvvavelBaseActivity

class AskNHSServiceFinderManager : IServiceFinderManager {
    override fun startServiceFinderActivity(context: EvvavelBaseActivity, requestCode: Int) {
        AskNHSServiceFinderActivity.startForResult(context, requestCode)
    }
}
