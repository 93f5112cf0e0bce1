// Stand-in for the IDE's ModCommand API (the host is not available here): what an intention asks the IDE to do,
// and the executor service that does it.
package com.intellij.modcommand

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

class ActionContext(val project: Project, val file: PsiFile, val offset: Int)

sealed interface ModCommand {
  companion object {
    /** A command that shows an error message and changes nothing. */
    @JvmStatic
    fun error(message: String): ModCommand = ModDisplayMessage(message, isError = true)
  }
}

class ModCompositeCommand(private val commands: List<ModCommand>) : ModCommand {
  fun commands(): List<ModCommand> = commands
}

data class ModUpdateFileText(val file: PsiFile, val oldText: String, val newText: String) : ModCommand
data class ModUpdateSystemOptions(val options: Map<String, Any>) : ModCommand
data class ModDisplayMessage(val messageText: String, val isError: Boolean) : ModCommand
class ModChooseMember : ModCommand
class ModShowConflicts : ModCommand
class ModHighlight : ModCommand
class ModNavigate : ModCommand
class ModDeleteFile : ModCommand
class ModCreateFile : ModCommand
class ModUpdateReferences : ModCommand
class ModCopyToClipboard : ModCommand
class ModStartTemplate : ModCommand
class ModStartRename : ModCommand
class ModOpenUrl : ModCommand
class ModNothing : ModCommand
class ModChooseAction : ModCommand

interface ModCommandExecutor {
  /** How a batch run ended: with no message when it succeeded. */
  data class BatchExecutionResult(val message: String?)

  fun executeInteractively(context: ActionContext, command: ModCommand, editor: Editor?)

  fun executeInBatch(context: ActionContext, command: ModCommand): BatchExecutionResult

  companion object {
    @Volatile
    private var instance: ModCommandExecutor? = null

    /** The application's executor: the platform's, unless a plug-in replaced it. */
    @JvmStatic
    fun getInstance(): ModCommandExecutor = instance ?: com.intellij.lang.impl.modcommand.ModCommandExecutorImpl().also { instance = it }

    /** The host's side: the service that a plug-in declares in place of the platform's. */
    fun setInstance(executor: ModCommandExecutor) {
      instance = executor
    }
  }
}
