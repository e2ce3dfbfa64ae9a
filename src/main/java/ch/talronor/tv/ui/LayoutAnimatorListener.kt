/*
 * Once an animation ends, sets the given constraint params to fill the parent and applies them to
 * the activity's draggable view. Start, cancel and repeat do nothing.
 */
package ch.talronor.tv.ui

import android.animation.Animator
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout

class LayoutAnimatorListener(
    private val layoutParams: ConstraintLayout.LayoutParams,
    private val activity: MainActivity
) :
    Animator.AnimatorListener {

    override fun onAnimationStart(animator: Animator) {
    }

    override fun onAnimationEnd(animator: Animator) {
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        // If draggableView is null, the params still change but are applied to no view.
        activity.draggableView?.setLayoutParams(layoutParams)
    }

    override fun onAnimationCancel(animator: Animator) {
    }

    override fun onAnimationRepeat(animator: Animator) {
    }
}
