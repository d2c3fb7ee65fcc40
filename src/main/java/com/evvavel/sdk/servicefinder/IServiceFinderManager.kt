package com.evvavel.sdk.servicefinder

import com.evvavel.sdk.ui.EvvavelBaseActivity

/**
 * Supplied by the host app to open its service finder. The screen returns its result to [context]
 * under [requestCode].
 */
interface IServiceFinderManager {
    fun startServiceFinderActivity(context: EvvavelBaseActivity, requestCode: Int)
}
