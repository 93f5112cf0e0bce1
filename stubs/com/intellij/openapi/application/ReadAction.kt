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

/** What a read action waits for before it runs. */
class ReadConstraint private constructor(val project: Project) {
  companion object {
    /** Every document of [project] committed to its PSI; this host's PSI always reads the documents. */
    fun withDocumentsCommitted(project: Project) = ReadConstraint(project)
  }
}

/** Runs [action] as a read action once the [constraints] hold; documents and PSI are one here, so at once. */
suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
