package ch.talronor.tv.ui.elements.tickseekbar

/**
 * A position change of a TickSeekBar: the bar, its new progress and whether the user moved it.
 */
class SeekParams(val seekBar: TickSeekBar, val progress: Int, val fromUser: Boolean)
