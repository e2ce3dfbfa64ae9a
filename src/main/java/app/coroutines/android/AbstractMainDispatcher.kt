package app.coroutines.android

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Main dispatcher that also implements [Delay].
 */
@OptIn(InternalCoroutinesApi::class)
internal sealed class AbstractMainDispatcher : MainCoroutineDispatcher(), Delay
