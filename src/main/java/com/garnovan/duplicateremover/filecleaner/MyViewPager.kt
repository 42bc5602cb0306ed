/*
 * A ViewPager whose swiping can be switched off. While paging is disabled, it neither intercepts
 * nor handles touches, so the events go to its children.
 */
package com.garnovan.duplicateremover.filecleaner

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.viewpager.widget.ViewPager

class MyViewPager(context: Context,attrs: AttributeSet) : ViewPager(context,attrs) {
    private var mEnabled = true


    override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (mEnabled) {
            super.onTouchEvent(event)
        } else false
    }

    /**
     * Returning false here leaves child views free to receive the gesture.
     */
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        return if (mEnabled) {
            super.onInterceptTouchEvent(event)
        } else false
    }

    fun setPagingEnabled(enabled: Boolean) {
        mEnabled = enabled
    }
    init {
        mEnabled=true
    }
}
