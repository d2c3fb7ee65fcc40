package com.evvavel.sdk.ui.recyclerview

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

/**
 * A list whose top is see-through: its first adapter item (a transparent header) and any empty
 * space above the first child show the views underneath. Touches there are not taken, so those
 * views (e.g. the avatar) receive them; touches anywhere else scroll and click the list as usual.
 */
class TransparentHeaderRecyclerView : RecyclerView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) :
        super(context, attrs, defStyleAttr)

    /**
     * A gesture is refused at its ACTION_DOWN, so the rest of it goes to the view beneath too.
     */
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN && isInTransparentHeader(ev.y)) {
            return false
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * With the header item on screen the transparent area ends at its bottom; once it has scrolled
     * away, at the top of the first child.
     */
    private fun isInTransparentHeader(y: Float): Boolean {
        val firstChild = getChildAt(0) ?: return false
        val headerBottom =
            if (getChildAdapterPosition(firstChild) == 0) firstChild.bottom else firstChild.top
        return y < headerBottom
    }
}
