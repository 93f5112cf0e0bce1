// Stand-in for the IDE's non-blocking read actions (the host is not available here): the computation runs on the
// given executor unless expired, and its result is handed to the UI thread.
package com.intellij.openapi.application

import com.intellij.openapi.project.Project
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.function.BooleanSupplier
import java.util.function.Consumer

object ReadAction {
  fun <T> nonBlocking(task: Callable<T>) = NonBlockingReadAction(task)
}

class NonBlockingReadAction<T>(private val task: Callable<T>) {
  private var expired = BooleanSupplier { false }
  private var onUi: Consumer<T>? = null

  fun expireWhen(condition: BooleanSupplier) = apply { expired = condition }

  fun withDocumentsCommitted(project: Project) = this

  fun finishOnUiThread(modality: ModalityState, consumer: Consumer<T>) = apply { onUi = consumer }

  fun submit(executor: Executor) = executor.execute {
    if (expired.asBoolean) return@execute
    val result = task.call()
    onUi?.let { consumer -> ApplicationManager.getApplication().invokeLater { if (!expired.asBoolean) consumer.accept(result) } }
  }
}
