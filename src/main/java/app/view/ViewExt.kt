/*
 * Kotlin helpers for common View tasks: showing, hiding and fading views, changing margins and
 * size, and reading a view's on-screen rectangles. The rectangle and visibility queries accept a
 * null view and return an empty Rect or false instead of failing.
 */
package app.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.graphics.Rect
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup

/**
 * A null start or end alpha is treated as 0f. clearAnimation stops any running view animation
 * before the property animation starts.
 */
fun View.animateAlpha(alphaFrom: Float?, alphaTo: Float?, duration: Long) {
    alpha = alphaFrom ?: 0f
    clearAnimation()
    animate().alpha(alphaTo ?: 0f).setDuration(duration).start()
}

/**
 * A null argument keeps the current margin. Views whose params are not MarginLayoutParams are left
 * unchanged.
 */
fun View.applyMargin(start: Int? = null, top: Int? = null, end: Int? = null, bottom: Int? = null) {
    if (layoutParams is ViewGroup.MarginLayoutParams) {
        val p = layoutParams as ViewGroup.MarginLayoutParams
        p.marginStart = start ?: p.marginStart
        p.topMargin = top ?: p.topMargin
        p.marginEnd = end ?: p.marginEnd
        p.bottomMargin = bottom ?: p.bottomMargin
        layoutParams = p
    }
}

/**
 * A null view gives an empty Rect of all zeros.
 */
fun globalVisibleRect(view: View?) = Rect().also { view?.getGlobalVisibleRect(it) }

fun hitRect(view: View?) = Rect().also { view?.getHitRect(it) }

fun localVisibleRect(view: View?) = Rect().also { view?.getLocalVisibleRect(it) }

/**
 * True when the global and local visible rectangles differ, and false for a null view.
 */
fun isClipped(view: View?) = view?.let { globalVisibleRect(view) != localVisibleRect(view) } ?: false

fun isVisible(view: View?): Boolean = view?.let { it.visibility == View.VISIBLE } ?: false

fun View.makeVisible() {
    visibility = View.VISIBLE
}

fun View.makeGone() {
    visibility = View.GONE
}

fun View.makeInvisible() {
    visibility = View.INVISIBLE
}

fun View.makeViewMatchParent() {
    applyMargin(0,0,0,0)
    requestNewSize(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)
}

fun View.requestNewSize(width: Int, height: Int) {
    layoutParams.width = width
    layoutParams.height = height
    // Assigning layoutParams back to itself calls setLayoutParams, which requests a new layout.
    // This assumes layoutParams is non-null.
    layoutParams = layoutParams
}

/**
 * A visible view fades from 1 to 0 and becomes GONE only when the fade ends. A hidden view is made
 * VISIBLE first so it can fade from 0 to 1. Both fades last the system double-tap timeout.
 */
fun View.switchVisibilityWithAnimation() {
    val isCurrentlyVisible = visibility == View.VISIBLE
    val animator = ObjectAnimator.ofFloat(
        this, "alpha",
        if (isCurrentlyVisible) 1f else 0f, if (isCurrentlyVisible) 0f else 1f
    )
    animator.duration = ViewConfiguration.getDoubleTapTimeout().toLong()
    if (isCurrentlyVisible) {
        animator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                makeGone()
            }
        })
    } else {
        makeVisible()
    }
    animator.start()
}
