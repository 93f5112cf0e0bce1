/*
 * Sets up Alt+Enter for two sessions: the host's own client and a guest app session registered as
 * a non-controller. init installs the remote ModCommand executor, registers a notification-action
 * filter and routes executor messages to print. open stores a file and a host-client editor.
 * altEnter builds a menu model for one session and keeps it in menu, which intention-run,
 * intention-preview and intention-expand then drive by item id. So the order is open, then
 * alt-enter, then item requests. modcommand changes a system option under either session's client
 * id and prints the resulting options.
 */
package example

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInspection.actions.RunInspectionIntention
import com.intellij.codeInsight.intention.impl.CachedIntentions
import com.intellij.codeInsight.intention.impl.IntentionActionWithTextCaching
import com.intellij.codeInsight.intention.impl.preview.IntentionPreviewInfo
import com.intellij.codeWithMe.ClientId
import com.intellij.lang.impl.modcommand.ModCommandExecutorImpl
import com.intellij.modcommand.ActionContext
import com.intellij.modcommand.ModCommandExecutor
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
import com.jetbrains.ide.model.popups.RdPopupMenuModel
import com.jetbrains.rdserver.ui.intentions.AltEnterMenu
import com.jetbrains.rdserver.ui.intentions.BackendIntentionActionFilter
import com.jetbrains.rdserver.ui.intentions.DisableBackendNotificationActions
import com.jetbrains.rdserver.ui.intentions.RemoteModCommandExecutor

/** A plug-in's intention: changes the case of the word at the caret, through a ModCommand. */
class WordCaseIntention(private val upper: Boolean) : IntentionAction {
  /**
   * The menu shows this text, so the two variants differ only by the flag.
   */
  override val text get() = if (upper) "Upper-case word" else "Lower-case word"

  /**
   * Scans left and then right from the caret over letters and digits. In "ab cd" with the caret at
   * 4, start goes back to 3 and end goes on to 5, giving "cd". With the caret at 2, the result is
   * 0 until 2, "ab". A caret between two non-word characters gives null.
   */
  private fun word(editor: Editor): IntRange? {
    val text = editor.document.text
    // coerceIn keeps indexing inside the text even when the caret lies past the end. The cast
    // requires an EditorImpl.
    val caret = (editor as EditorImpl).caretOffset.coerceIn(0, text.length)
    var start = caret
    while (start > 0 && text[start - 1].isLetterOrDigit()) start--
    var end = caret
    while (end < text.length && text[end].isLetterOrDigit()) end++
    return if (start < end) start until end else null
  }

  private fun changed(editor: Editor): String {
    val text = editor.document.text
    // The !! relies on word being non-null, which isAvailable checks before the menu offers the
    // action.
    val range = word(editor)!!
    val word = text.substring(range)
    // Returns the whole document text with only the word's case changed: "ab cd" with the caret at
    // 4 and upper set gives "ab CD".
    return text.replaceRange(range, if (upper) word.uppercase() else word.lowercase())
  }

  /**
   * A caret on whitespace, or not touching any letter or digit, hides both case intentions.
   */
  override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = word(editor) != null

  /**
   * The change is a whole-text ModUpdateFileText from old text to new text. It goes to whatever
   * executor is installed, which after IntentionRequests' init is the RemoteModCommandExecutor.
   */
  override fun invoke(project: Project, editor: Editor, file: PsiFile) = ModCommandExecutor.getInstance()
    .executeInteractively(ActionContext(project, file, (editor as EditorImpl).caretOffset), ModUpdateFileText(file, editor.document.text, changed(editor)), editor)

  /**
   * The preview is built from the same old and new text pair as invoke, so it shows exactly what
   * running the intention would write.
   */
  override fun generatePreview(project: Project, editor: Editor, file: PsiFile) = IntentionPreviewInfo.CustomDiff(file.name, editor.document.text, changed(editor))
}

/** A plug-in's action on a file's notification, which the IDE offers in the Alt+Enter list. */
class HideNotificationAction(private val print: (String) -> Unit) : IntentionAction {
  override val text get() = "Hide the file's notification"
  override fun isAvailable(project: Project, editor: Editor, file: PsiFile) = true
  /**
   * Invoking only prints; the document is not changed.
   */
  override fun invoke(project: Project, editor: Editor, file: PsiFile) = print("notification hidden")
}

/** The client's side of Alt+Enter: the host opens a file for it, and lists the intentions at its caret. */
class IntentionRequests(private val host: BackendHostExample, private val print: (String) -> Unit) {
  /**
   * The guest is registered with the sessions manager as soon as IntentionRequests is built, under
   * its own client id.
   */
  private val guest = ClientAppSession(ClientId("guest-1"), "Guest", isController = false).also(ClientSessionsManager::register)
  /**
   * Adding the project session to the guest's list gives the guest a session in the host's
   * project, which alt-enter guest uses.
   */
  private val guestProjectSession = ClientProjectSession(guest, host.project).also { guest.projectSessions += it }
  /**
   * editor and file are set together by open, and menu by altEnter; all three stay null until
   * then.
   */
  private var editor: EditorImpl? = null
  private var file: PsiFile? = null
  private var menu: RdPopupMenuModel? = null

  init {
    ModCommandExecutor.setInstance(RemoteModCommandExecutor())
    BackendIntentionActionFilter.EP_NAME.registerExtension(DisableBackendNotificationActions())
    ModCommandExecutorImpl.messageListener = { print("message: $it") }
  }

  private fun open(path: String): String {
    val psiFile = PsiManager.getInstance(host.project).findFile(host.project.basePath.resolve(path)).also { file = it }
    // The editor is assigned the host client's id, so it counts as that client's editor.
    editor = EditorImpl(psiFile.document, EditorKind.MAIN_EDITOR).also { ClientEditorManager.assignClientId(it, host.appSession.clientId) }
    return "opened ${psiFile.name}: ${psiFile.document.text}"
  }

  /** Builds the Alt+Enter list as the IDE does (a notification action only where every filter accepts it) for the host's client or the guest. */
  private fun altEnter(offset: Int, session: ClientProjectSession): String {
    val file = file ?: return "open a file first"
    // The host's client reuses open's editor. The guest gets a fresh editor carrying the guest's
    // client id on each call, so its caret never moves the host client's editor. The !! holds
    // because open sets file and editor together.
    val editor = if (session === host.projectSession) editor!! else EditorImpl(file.document, EditorKind.MAIN_EDITOR).also { ClientEditorManager.assignClientId(it, guest.clientId) }
    // The caret is set before the availability checks, because word reads caretOffset.
    editor.caretOffset = offset
    // The lower-case intention is passed as an option of the upper-case one. Entries whose action
    // is not available at this caret are dropped before the menu is built.
    val available = listOf(IntentionActionWithTextCaching(WordCaseIntention(true), listOf(WordCaseIntention(false)), offset),
                           IntentionActionWithTextCaching(RunInspectionIntention("Spelling"), emptyList(), offset))
      .filter { it.action.isAvailable(host.project, editor, file) }
    // The menu is built under the chosen session's client id, so the filters and AltEnterMenu see
    // that session as the current client.
    val model = ClientId.withClientId(session.clientId) {
      val notification = HideNotificationAction(print)
      // The notification survives only if every registered filter accepts it for this session.
      // With no filters registered, all returns true and it would stay.
      val notifications = listOf(IntentionActionWithTextCaching(notification, emptyList(), offset))
        .filter { BackendIntentionActionFilter.EP_NAME.extensionList.all { filter -> filter.acceptNotificationAction(notification, session) } }
      AltEnterMenu(session, editor).createModel(host.lifetime, CachedIntentions(intentions = available.toSet(), notifications = notifications.toSet()))
    }
    // Each call replaces the stored menu, so item requests act on the last menu built, whichever
    // session built it.
    menu = model
    // Items print as id=text, with "(submenu)" marking items that can expand; those ids are what
    // the item requests take.
    return "${session.appSession.name}'s menu: " + model.items.value.items.joinToString { "${it.id}=${it.text.text}${if (it.hasSubmenu) " (submenu)" else ""}" }
  }

  /**
   * Blocks for up to 10 seconds and throws TimeoutException after that, which is why the requests
   * using it run off the UI thread.
   */
  private fun <T> call(start: () -> java.util.concurrent.CompletableFuture<T>): T = start().get(10, java.util.concurrent.TimeUnit.SECONDS)

  /**
   * For alt-enter, a missing second argument means the host's client, "guest" means the guest, and
   * anything else throws.
   */
  val requests: Map<String, Request> = linkedMapOf(
    "open" to Request("open PATH   the host opens a project file in an editor for the client") { a -> open(a[0]) },
    "alt-enter" to Request("alt-enter OFFSET [guest]   the client (or the guest) presses Alt+Enter at OFFSET; prints its menu") { a ->
      altEnter(a[0].toInt(), when (a.getOrNull(1)) { null -> host.projectSession; "guest" -> guestProjectSession; else -> throw IndexOutOfBoundsException() })
    },
    "intention-run" to Request("intention-run ID   the client runs menu item ID", onUiThread = false) { a ->
      "ran: ${call { menu!!.executeItem.start(host.lifetime, a[0].toInt()).result }}; text now: ${file!!.document.text}"
    },
    "intention-preview" to Request("intention-preview ID   the client previews menu item ID", onUiThread = false) { a ->
      "preview: ${call { menu!!.previewItem.start(host.lifetime, a[0].toInt()).result }}"
    },
    "intention-expand" to Request("intention-expand ID   the client opens the submenu of item ID") { a ->
      val request = RdExpandSubmenuRequest(a[0].toInt())
      // Setting the request asks for the submenu; the reply reads it back from request.submenu and
      // prints "none" if it is empty.
      menu!!.expandSubmenu.set(request)
      "submenu: " + (request.submenu.value?.items?.value?.items?.joinToString { "${it.id}=${it.text.text}" } ?: "none")
    },
    "modcommand" to Request("modcommand guest|host [batch]   a session changes a system option through a ModCommand, interactively or in batch") { a ->
      val clientId = when (a[0]) { "guest" -> guest.clientId; "host" -> ClientId.localId; else -> throw IndexOutOfBoundsException() }
      val batch = when (a.getOrNull(1)) { null -> false; "batch" -> true; else -> throw IndexOutOfBoundsException() }
      // The command targets offset 0 of the opened file; without a file, the lambda returns the
      // hint instead of a result.
      val context = ActionContext(host.project, file ?: return@Request "open a file first", 0)
      // The option's value is the session argument itself, so the printed options show which
      // session wrote last.
      val command = ModUpdateSystemOptions(mapOf("example.option" to a[0]))
      // Batch mode runs under ClientId.withClientId for the chosen session; a null message is
      // reported as "done".
      val result = if (batch) {
        "batch result: " + (ClientId.withClientId(clientId) { ModCommandExecutor.getInstance().executeInBatch(context, command) }.message ?: "done") + "; "
      }
      else {
        // In interactive mode the session is conveyed only by the client id assigned to a fresh
        // editor without a document, not by withClientId.
        val editor = EditorImpl(EditorKind.MAIN_EDITOR).also { ClientEditorManager.assignClientId(it, clientId) }
        ModCommandExecutor.getInstance().executeInteractively(context, command, editor)
        ""
      }
      // The options are read from ModCommandExecutorImpl, whichever path ran.
      result + "system options: ${ModCommandExecutorImpl.systemOptions}"
    },
  )
}
