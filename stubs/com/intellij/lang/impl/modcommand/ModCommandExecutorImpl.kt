// Stand-in for the platform's ModCommand executor (the host is not available here): it changes file texts and
// system options and shows messages; the other kinds have nothing to act on in this host.
package com.intellij.lang.impl.modcommand

import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommand
import com.intellij.modcommand.ModCommandExecutor
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModDisplayMessage
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.DocumentImpl
import java.util.concurrent.ConcurrentHashMap

open class ModCommandExecutorImpl : ModCommandExecutor {
  override fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?) {
    execute(command)
  }

  override fun executeInBatch(context: ActionContext, command: ModCommand): ModCommandExecutor.BatchExecutionResult =
    ModCommandExecutor.BatchExecutionResult(execute(command))

  /** Runs [command]; the first error message, or null. */
  private fun execute(command: ModCommand): String? = when (command) {
    is ModCompositeCommand -> command.commands().firstNotNullOfOrNull { execute(it) }
    is ModUpdateFileText -> null.also { (command.file.document as DocumentImpl).setText(command.newText) }
    is ModUpdateSystemOptions -> null.also { systemOptions += command.options }
    is ModDisplayMessage -> command.messageText.takeIf { command.isError }.also { messageListener(command.messageText) }
    else -> null
  }

  companion object {
    /** The IDE's settings that commands may change. */
    val systemOptions: MutableMap<String, Any> = ConcurrentHashMap()

    /** Where messages go: the host shows them to its user. */
    @Volatile
    var messageListener: (String) -> Unit = {}
  }
}
