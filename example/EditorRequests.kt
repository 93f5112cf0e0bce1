/*
 * Keeps the editors it opens for the client in a table keyed by the text-control id that the
 * backend editor host returns when it binds each one. Each later request finds its editor by that
 * id, so editor-open must come before any request that names one. From construction until the
 * host's lifetime ends, every patch the engine reports is printed. A highlight either reuses or
 * adds a range highlighter and sets its key, then asks the document's markup contributor to
 * recover its markup state.
 */
package example

import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.psi.PsiManager
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.editors.BackendEditorHost
import com.jetbrains.rdserver.editors.getEditorStates
import com.jetbrains.rdserver.editors.getTextControlId
import com.jetbrains.rdserver.requests.engine
import kotlinx.coroutines.runBlocking

/** The client's text controls: the host opens project files in editors for it, and highlights their documents. */
class EditorRequests(private val host: BackendHostExample, private val print: (String) -> Unit) {
  /**
   * The linked map keeps the order of insertion, so editor-states lists text controls in the order
   * they were opened. The keys are id.value strings.
   */
  private val editors = linkedMapOf<String, EditorImpl>()

  init {
    // The subscription is tied to host.lifetime, so printing stops when the host's lifetime ends.
    host.appSession.engine.patches.advise(host.lifetime) { print("sent: $it") }
  }

  /**
   * An unknown id throws, and the message points the user at editor-open; the request that called
   * it gets the exception.
   */
  private fun control(id: String) = editors[id] ?: throw IllegalArgumentException("no text control $id (editor-open lists them)")

  private fun open(path: String): String {
    // The path is resolved against the project's base path. Opening the same path twice builds a
    // second EditorImpl and binds it again.
    val document = PsiManager.getInstance(host.project).findFile(host.project.basePath.resolve(path)).document
    val editor = EditorImpl(document, EditorKind.MAIN_EDITOR)
    val id = BackendEditorHost.getInstance(host.appSession).bindEditor(editor)
    // The editor is stored before the reply so that later requests can find it by the returned id.
    editors[id.value] = editor
    return "text control ${id.value} shows $path (${id.documentId.value})"
  }

  private fun highlight(id: String, start: Int, end: Int, key: String): String {
    val document = control(id).document
    val markup = DocumentMarkupModel.forDocument(document, host.project)
    // A highlighter with exactly the same start and end is reused. For example, highlight 1 0 5 A
    // followed by highlight 1 0 5 B leaves one highlighter keyed B, but 0 6 would add a second
    // one.
    val highlighter = markup.allHighlighters.firstOrNull { it.startOffset == start && it.endOffset == end } ?: markup.addRangeHighlighter(start, end)
    // The array holds only this key, so any keys set before on a reused highlighter are replaced.
    highlighter.textAttributesKeys = arrayOf(TextAttributesKey(key))
    // The safe call skips recovery when the document has no contributor; the reply is still built
    // from the local highlighters.
    BackendMarkupHost.getInstance(host.appSession).getContributor(document, host.project)?.recoverMarkupState()
    // The reply lists every highlighter of the document, not only the one just set.
    return "highlighters: " + markup.allHighlighters.joinToString { "$it ${it.textAttributesKeys?.joinToString { k -> k.externalName }}" }
  }

  /**
   * Arguments are parsed with toInt, so a non-numeric offset throws NumberFormatException.
   * editor-states blocks in runBlocking, so it runs off the UI thread. Its !! holds because every
   * stored editor was bound by open.
   */
  val requests: Map<String, Request> = linkedMapOf(
    "editor-open" to Request("editor-open PATH   the host opens a project file as a text control of the client") { a -> open(a[0]) },
    "editor-caret" to Request("editor-caret ID OFFSET   the caret of text control ID moves to OFFSET") { a ->
      control(a[0]).caretOffset = a[1].toInt()
      "caret of ${a[0]} at ${a[1]}"
    },
    "editor-states" to Request("editor-states   the client asks again for the state of its text controls; prints the patch", onUiThread = false) {
      "patch: ${runBlocking { host.appSession.getEditorStates(editors.values.map { it.getTextControlId()!! }) }}"
    },
    "highlight" to Request("highlight ID START END KEY   the host highlights START..END of the document of text control ID with KEY (a new range, or a new key)") { a ->
      highlight(a[0], a[1].toInt(), a[2].toInt(), a[3])
    },
  )
}
