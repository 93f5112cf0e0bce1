/*
 * Tests how the backend sends editor state to a client. Bound editors come back as one patch
 * holding each control's text and caret, and markup goes out as patches on the session's engine.
 * Every patch the engine sends is collected in sent, so the assertions read markup from there. The
 * last test runs calculateDiff directly over plain ranges to show which highlighters a diff keeps,
 * drops and adds.
 */
package com.jetbrains.rdserver.editors

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.DocumentMarkupModel
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdCaretState
import com.jetbrains.rd.ide.model.RdMarkupChange
import com.jetbrains.rd.ide.model.RdPatch
import com.jetbrains.rd.ide.model.RdTextChange
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.daemon.BackendMarkupHost
import com.jetbrains.rdserver.daemon.syntax.SortedHighlighterIterator
import com.jetbrains.rdserver.daemon.syntax.calculateDiff
import com.jetbrains.rdserver.daemon.syntax.textAttributesKeys
import com.jetbrains.rdserver.requests.engine
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import java.nio.file.Files
import javax.swing.SwingUtilities

class EditorsTest {
  /**
   * A controller session joined to a temporary project; JUnit builds a fresh instance, and so a
   * fresh session, for each test.
   */
  private val session = ClientAppSession(ClientId("editors-client"), "Client", isController = true)
  private val project = Project(Files.createTempDirectory("editors"))
  private val sent = mutableListOf<RdPatch>()

  init {
    session.projectSessions += ClientProjectSession(session, project)
    // The lifetime is never terminated, so collection lasts as long as the test instance.
    session.engine.patches.advise(LifetimeDefinition()) { sent += it }
  }

  /**
   * Arrays, because textAttributesKeys takes an array.
   */
  private val keyword = arrayOf(TextAttributesKey("KEYWORD"))
  private val string = arrayOf(TextAttributesKey("STRING"))

  @Test
  fun `the editor states come back as one patch of each control's text and caret, and the markup follows`() {
    // The caret is at offset 2; the second editor's caret stays at 0.
    val first = EditorImpl(DocumentImpl("one", false), EditorKind.MAIN_EDITOR).apply { caretOffset = 2 }
    val second = EditorImpl(DocumentImpl("two", false), EditorKind.MAIN_EDITOR)
    val host = BackendEditorHost.getInstance(session)
    val ids = listOf(host.bindEditor(first), host.bindEditor(second))
    // This highlighter is on the document's markup, the second editor's on the editor's own. The
    // assertion shows document markup sent with a null control id and editor markup sent with its
    // control's id.
    DocumentMarkupModel.forDocument(first.document, project).addRangeHighlighter(0, 3).textAttributesKeys = keyword
    second.markupModel.addRangeHighlighter(1, 2)

    val patch = runBlocking { session.getEditorStates(ids) }

    // Changes follow the order of ids, with text before caret for each editor.
    assertEquals(listOf(RdTextChange(ids[0].documentId, "one"), RdCaretState(ids[0], 2), RdTextChange(ids[1].documentId, "two"), RdCaretState(ids[1], 0)), patch.changes)
    // Waits for work queued on the Swing thread, after which the markup patches are in sent.
    SwingUtilities.invokeAndWait {}
    val markup = sent.flatMap { it.changes }.filterIsInstance<RdMarkupChange>()
    assertEquals(listOf(ids[0].documentId to null, ids[1].documentId to ids[1]), markup.map { it.documentId to it.textControlId })
    // Each markup change adds exactly one highlighter: 0..3 for the first editor and 1..2 for the
    // second.
    assertEquals(listOf(0..3, 1..2), markup.map { it.added.single().let { h -> h.start..h.end } })
  }

  @Test
  fun `the markup host sends only the highlighters that changed`() {
    val editor = EditorImpl(DocumentImpl("some text here", false), EditorKind.MAIN_EDITOR)
    BackendEditorHost.getInstance(session).bindEditor(editor)
    // Asserted non-null; the editor was bound on the line before.
    val contributor = BackendMarkupHost.getInstance(session).getContributor(editor)!!
    val word = editor.markupModel.addRangeHighlighter(5, 9).apply { textAttributesKeys = keyword }
    contributor.recoverMarkupState()
    // A second call with nothing changed sends no patch: four calls yield three expected changes.
    contributor.recoverMarkupState()
    editor.markupModel.addRangeHighlighter(0, 14).textAttributesKeys = string
    contributor.recoverMarkupState()
    // Recolouring the word removes its old highlighter, id 1, and adds the range 5..9 again.
    word.textAttributesKeys = string
    contributor.recoverMarkupState()

    // Each patch holds exactly one markup change.
    val changes = sent.map { it.changes.single() as RdMarkupChange }
    assertEquals(listOf(listOf<Long>() to listOf(5..9), listOf<Long>() to listOf(0..14), listOf(1L) to listOf(5..9)),
                 changes.map { change -> change.removed to change.added.map { it.start..it.end } })
  }

  /**
   * A range with keys, so calculateDiff can run without editors.
   */
  private class Range(val start: Int, val end: Int, val keys: Array<TextAttributesKey>)

  /**
   * Returns a pair: first the old ranges dropped, then the new ranges added.
   */
  private fun diff(old: List<Range>, new: List<Range>) =
    calculateDiff(SortedHighlighterIterator(old, Range::start, Range::end, Range::keys), SortedHighlighterIterator(new, Range::start, Range::end, Range::keys))

  @Test
  fun `the diff keeps unchanged highlighters and replaces changed and moved ones`() {
    val unchanged = Range(10, 20, keyword)
    /**
     * Equal bounds and equal keys count as unchanged, even for different objects.
     */
    assertEquals(emptyList<Range>() to emptyList<Range>(), diff(listOf(unchanged), listOf(Range(10, 20, keyword))))

    val recoloured = Range(10, 20, string)
    /**
     * Same bounds with other keys: the old range is dropped and the new one added.
     */
    assertEquals(listOf(unchanged) to listOf(recoloured), diff(listOf(unchanged), listOf(recoloured)))

    val overlapping = Range(15, 30, keyword)
    val inserted = Range(0, 30, string)
    /**
     * A new range starting earlier replaces the unchanged one as well: 10..20 is dropped and both
     * 0..30 and 15..30 are added.
     */
    assertEquals(listOf(unchanged) to listOf(inserted, overlapping), diff(listOf(unchanged), listOf(inserted, overlapping)))
  }
}
