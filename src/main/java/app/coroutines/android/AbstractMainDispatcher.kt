package app.coroutines.android

import kotlinx.coroutines.Delay
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Main dispatcher that also implements [Delay].
 */
internal sealed class AbstractMainDispatcher : MainCoroutineDispatcher(), Delay
