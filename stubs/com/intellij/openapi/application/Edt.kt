// Stand-in for the IDE's UI-thread coroutine dispatcher and write-intent lock (the host is not available here).
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

val Dispatchers.EDT: CoroutineContext get() = Dispatchers.Swing

/** Runs [action] on the UI thread, where the IDE's write-intent lock is held. */
fun <T> writeIntentReadAction(action: () -> T): T = action()

/** All UI work runs in the one modality here, so a coroutine needs nothing more to run in it. */
fun ModalityState.asContextElement(): CoroutineContext = kotlin.coroutines.EmptyCoroutineContext
