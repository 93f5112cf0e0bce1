/*
 * Checks the Alt+Enter menu model that AltEnterMenu builds for a client, which entries each client
 * may see, and how RemoteModCommandExecutor treats commands from a guest and from the controlling
 * host. Each test gets a temporary project holding a.txt with "abc" and a host and a guest session
 * registered with ClientSessionsManager. Editors are tagged with one session's client id, so the
 * code under test can tell whose request it serves. The Append intention both previews and
 * performs its change through RemoteModCommandExecutor, so running it from the menu goes through
 * the same guest and host rules.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewInfo
import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModChooseMember
import com.intellij.modcommand.ModCompositeCommand
import com.intellij.modcommand.ModUpdateFileText
import com.intellij.modcommand.ModUpdateSystemOptions
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.ClientEditorManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.jetbrains.ide.model.popups.RdExpandSubmenuRequest
import com.jetbrains.ide.model.popups.RdIntentionPreviewDiff
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.TimeUnit

class IntentionsTest {
  private val project = Project(Files.createTempDirectory("intentions"))
  private val file = PsiManager.getInstance(project).findFile(Files.writeString(project.basePath.resolve("a.txt"), "abc"))
  private val host = ClientAppSession(ClientId("intentions-host"), "Controller", isController = true).also(ClientSessionsManager::register)
  private val guest = ClientAppSession(ClientId("intentions-guest"), "Guest", isController = false).also(ClientSessionsManager::register)
  private val lifetime = LifetimeDefinition()

  /**
   * Always available. Invoking it replaces the whole document text with that text plus the suffix,
   * and its preview is the same change as a CustomDiff, so "abc" with "!" gives "abc" to "abc!".
   */
  private class Append(private val suffix: String) : IntentionAction {
    override val text get() = "Append $suffix"
    override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = true
    override fun invoke(project: Project, editor: Editor, file: PsiFile) =
      RemoteModCommandExecutor().executeInteractively(ActionContext(project, file, 0), ModUpdateFileText(file, file.document.text, file.document.text + suffix), editor)
    override fun generatePreview(project: Project, editor: Editor, file: PsiFile) = IntentionPreviewInfo.CustomDiff(file.name, file.document.text, file.document.text + suffix)
  }

  /**
   * The client id assigned here marks the editor as the host's or the guest's.
   */
  private fun editor(session: ClientAppSession) = EditorImpl(file.document, EditorKind.MAIN_EDITOR).also { ClientEditorManager.assignClientId(it, session.clientId) }

  @Test
  fun `the Alt+Enter menu lists the intentions, and the client runs, previews and expands them`() {
    // Append("!") is the entry and Append("?") its only option action, which becomes its submenu.
    val item = IntentionActionWithTextCaching(Append("!"), listOf(Append("?")), 0)
    val menu = AltEnterMenu(ClientProjectSession(host, project), editor(host)).createModel(lifetime, CachedIntentions(intentions = setOf(item)))
    val id = menu.items.value.items.single().id
    assertTrue(menu.items.value.items.single().hasSubmenu)
    assertEquals(RdIntentionPreviewDiff("a.txt", "abc", "abc!"), menu.previewItem.start(lifetime, id).result.get(10, TimeUnit.SECONDS))
    // Executed under the host's client id, the same session the menu was built for.
    assertEquals(true, ClientId.withClientId(host.clientId) { menu.executeItem.start(lifetime, id) }.result.get(10, TimeUnit.SECONDS))
    assertEquals("abc!", file.document.text)
    val expand = RdExpandSubmenuRequest(id)
    // Setting the request is expected to fill its submenu with the entry's option actions.
    menu.expandSubmenu.set(expand)
    assertEquals(listOf("Append ?"), expand.submenu.value!!.items.value.items.map { it.text.text })
  }

  @Test
  fun `notification actions and the inspection item go to the controller only`() {
    val filter = DisableBackendNotificationActions()
    assertTrue(filter.acceptNotificationAction(Append("!"), ClientProjectSession(host, project)))
    assertFalse(filter.acceptNotificationAction(Append("!"), ClientProjectSession(guest, project)))
    val items = setOf(IntentionActionWithTextCaching(Append("!"), emptyList(), 0), IntentionActionWithTextCaching(RunInspectionIntention("Spelling"), emptyList(), 0))
    // Builds the menu for the given session from the same two entries and returns the shown texts
    // in order.
    fun menu(session: ClientAppSession) =
      AltEnterMenu(ClientProjectSession(session, project), editor(session)).createModel(lifetime, CachedIntentions(intentions = items)).items.value.items.map { it.text.text }
    // setOf keeps insertion order, so the host sees both entries in the order given, while the
    // guest's list lacks only the run-inspection entry.
    assertEquals(listOf("Append !", "Run inspection 'Spelling'"), menu(host))
    assertEquals(listOf("Append !"), menu(guest))
  }

  @Test
  fun `a guest's forbidden commands become one error, while the host's run as they are`() {
    val messages = ArrayList<String>()
    // Records each message the executor reports, so refusals can be counted.
    ModCommandExecutorImpl.messageListener = { messages += it }
    val executor = RemoteModCommandExecutor()
    val context = ActionContext(project, file, 0)
    val change = ModUpdateFileText(file, "abc", "changed")
    // A guest's composite holding a file edit and a system-option change is expected to be refused
    // as a whole: the file stays "abc", the option stays unset, and one message is reported.
    executor.executeInteractively(context, ModCompositeCommand(listOf(change, ModUpdateSystemOptions(mapOf("guest.option" to 1)))), editor(guest))
    assertEquals("abc", file.document.text)
    assertEquals(1, messages.size)
    assertFalse("guest.option" in ModCommandExecutorImpl.systemOptions)

    // ModChooseMember from a guest editor is refused interactively too, adding a second message.
    executor.executeInteractively(context, ModChooseMember(), editor(guest))
    assertEquals(2, messages.size)
    // In batch mode under the guest's client id, ModChooseMember is expected to give no message,
    // while a system-option change gives one and is not applied.
    assertEquals(null, ClientId.withClientId(guest.clientId) { executor.executeInBatch(context, ModChooseMember()) }.message)
    assertTrue(ClientId.withClientId(guest.clientId) { executor.executeInBatch(context, ModUpdateSystemOptions(mapOf("guest.option" to 2))) }.message != null)
    assertFalse("guest.option" in ModCommandExecutorImpl.systemOptions)

    // The same kind of command from the host's editor runs and sets the option.
    executor.executeInteractively(context, ModUpdateSystemOptions(mapOf("host.option" to 1)), editor(host))
    assertEquals(1, ModCommandExecutorImpl.systemOptions["host.option"])
  }
}
