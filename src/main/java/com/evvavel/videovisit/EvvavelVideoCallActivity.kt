package com.evvavel.videovisit

import android.os.Bundle
import android.widget.FrameLayout
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import com.evvavel.R
import com.evvavel.sdk.extensions.showSingleButtonDialog
import com.evvavel.sdk.ui.EvvavelBaseActivity
import com.evvavel.sdk.utils.Localization
import com.opentok.android.OpentokError
import com.opentok.android.Publisher
import com.opentok.android.Session
import com.opentok.android.Stream
import com.opentok.android.Subscriber
import timber.log.Timber

/**
 * The video visit: joins the session OpenTokConfig names with its token, shows the other party's
 * video full screen and the user's own preview in the corner while connected. The end-call button
 * and Back hang up; a session error shows a dialog and closes the screen.
 */
class EvvavelVideoCallActivity : EvvavelBaseActivity(), Session.SessionListener {
    private lateinit var subscriberContainer: FrameLayout
    private lateinit var publisherContainer: FrameLayout

    /** The joined session, until the call is hung up. */
    var session: Session? = null
        private set
    private var publisher: Publisher? = null
    private var subscriber: Subscriber? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_evvavel_video_call)

        subscriberContainer = ActivityCompat.requireViewById(this, R.id.subscriber_container)
        publisherContainer = ActivityCompat.requireViewById(this, R.id.publisher_container)
        ActivityCompat.requireViewById<ImageButton>(this, R.id.end_call_button).setOnClickListener { hangUp() }

        val newSession = Session.Builder(this, OpenTokConfig.SESSION_ID).build()
        newSession.setSessionListener(this)
        session = newSession
        newSession.connect(OpenTokConfig.TOKEN)
    }

    override fun onBackPressed() {
        hangUp()
    }

    override fun onDestroy() {
        // Leaving the screen any other way leaves the session too.
        session?.disconnect()
        session = null
        super.onDestroy()
    }

    private fun hangUp() {
        session?.disconnect()
        session = null
        finishActivityAnimated()
    }

    override fun onConnected(session: Session) {
        Timber.d("Connected to video session %s", session.sessionId)
        val newPublisher = Publisher.Builder(this).build()
        publisher = newPublisher
        publisherContainer.addView(newPublisher.view)
        session.publish(newPublisher)
    }

    override fun onDisconnected(session: Session) {
        Timber.d("Disconnected from video session %s", session.sessionId)
        publisherContainer.removeAllViews()
        subscriberContainer.removeAllViews()
        publisher = null
        subscriber = null
    }

    override fun onStreamReceived(session: Session, stream: Stream) {
        // One other party: a later stream replaces the one shown.
        val newSubscriber = Subscriber.Builder(this, stream).build()
        subscriber = newSubscriber
        subscriberContainer.removeAllViews()
        subscriberContainer.addView(newSubscriber.view)
        session.subscribe(newSubscriber)
    }

    override fun onError(session: Session, error: OpentokError) {
        Timber.e("Video session error: %s", error.message)
        if (isFinishing) return
        this.session?.disconnect()
        this.session = null
        showSingleButtonDialog(
            Localization.getString("CONNECTION_ERROR"),
            Localization.getString("ERROR_COMMUNICATING_SERVER"),
            Localization.getString("OK")
        ) { finishActivityAnimated() }
    }
}
