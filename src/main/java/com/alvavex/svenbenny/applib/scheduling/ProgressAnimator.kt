package com.alvavex.svenbenny.applib.scheduling

import android.animation.ObjectAnimator
import android.widget.ProgressBar

/**
 * Moves a progress bar to a new value smoothly instead of in one step.
 */
object ProgressAnimator {

    /** An animator (not yet started) taking [bar] from its progress to [toProgress] in [durationMs]. */
    @JvmStatic
    fun animateProgress(bar: ProgressBar, toProgress: Int, durationMs: Int): ObjectAnimator {
        val animator = ObjectAnimator.ofInt(bar, "progress", bar.progress, toProgress)
        animator.duration = durationMs.toLong()
        return animator
    }
}
