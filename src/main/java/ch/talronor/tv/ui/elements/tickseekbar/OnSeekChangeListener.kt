/*
 * Callbacks a TickSeekBar forwards: position changes and the start and end of a drag.
 */
package ch.talronor.tv.ui.elements.tickseekbar

interface OnSeekChangeListener {
    fun onSeeking(seekParams: SeekParams)

    fun onStartTrackingTouch(seekBar: TickSeekBar)

    fun onStopTrackingTouch(seekBar: TickSeekBar)
}
