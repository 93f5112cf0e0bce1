// Stand-in for the IDE's coroutine disposal helper (the host is not available here).
package com.intellij.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import kotlinx.coroutines.Job

/** Cancels the job when [disposable] is disposed. */
fun Job.cancelOnDispose(disposable: Disposable): Job = also { job ->
  Disposer.register(disposable, object : Disposable {
    override fun dispose() = job.cancel()
  })
}
