/*
 * Tests three backend hosts that mirror IDE state into a guest client's protocol model: console
 * filters that find links in text the client sends, build events turned into models, and status
 * bar widgets. The project and its session are lazy because JUnit injects the temporary directory
 * only after the instance is built. awaitUi lets the work the hosts queue on the event thread
 * finish before the checks read the model.
 */
package com.jetbrains.rdserver.status

import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.FailureResultImpl
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.util.Consumer
import com.jetbrains.rd.ide.model.ApplyFilterArgs
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.ClientPermission
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.NavigateArgs
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.TextWidgetPresentationModel
import com.jetbrains.rd.ide.model.buildModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.ide.model.CustomWidgetModel
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.build.BuildHost
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import example.registerConsoleFilters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.swing.JTextField
import javax.swing.SwingUtilities

class ConsoleBuildStatusTest {
  @TempDir
  lateinit var dir: Path
  private val project by lazy { Project(dir) }
  private val guest = ClientAppSession(ClientId("guest"), "Guest", isController = false)
  private val session by lazy { ClientProjectSession(guest, project) }
  private val lifetime = LifetimeDefinition()

  /**
   * Runs two rounds, so tasks queued by tasks of the first round also run.
   */
  private fun awaitUi() = repeat(2) { SwingUtilities.invokeAndWait {} }

  @Test
  fun `filters of each kind highlight the client's text, and navigate opens the same link`() {
    Files.writeString(dir.resolve("Main.kt"), "")
    val navigated = LinkedBlockingQueue<String>()
    // Registers the sample filters; a followed link reports its target through this callback.
    registerConsoleFilters(project) { navigated += it }
    BackendConsoleFilterHost(session)
    awaitUi()
    val model = session.protocolModel.filterProviderModel
    // The URL spans offsets 4 to 15, and Main.kt:3 spans 20 to 29, counting the newline at 15 and
    // the " at " before the file name.
    val text = "see https://a.b\n at Main.kt:3"
    fun links(kind: FilterKind) = model.applyFilter.start(lifetime, ApplyFilterArgs(text, kind)).result.get(5, TimeUnit.SECONDS)
      .map { it as FilterHyperlinkModel }
    // Console filters find only the URL and stack-trace filters only the file link; All returns
    // both.
    assertEquals(listOf(4 to 15), links(FilterKind.Console).map { it.start to it.end })
    assertEquals(listOf(20 to 29), links(FilterKind.StackTrace).map { it.start to it.end })
    val all = links(FilterKind.All)
    assertEquals(2, all.size)
    // The client sends back the text, the kind and the chosen link, and the backend follows that
    // link on its side.
    model.navigate.fire(NavigateArgs(text, FilterKind.All, all.first { it.start == 20 }))
    // poll waits up to five seconds for the callback.
    assertEquals("open ${dir.resolve("Main.kt")} at line 3", navigated.poll(5, TimeUnit.SECONDS))
  }

  @Test
  fun `build events reach the client as models with stable ids`() {
    val received = ArrayList<BuildEventModel>()
    // Advised before the host is made, so no event is missed.
    session.protocolModel.buildModel.events.advise(lifetime) { received += it }
    BuildHost(session)
    val buildId = "build-1"
    project.service<BuildViewManager>().apply {
      onEvent(buildId, StartBuildEventImpl(DefaultBuildDescriptor(buildId, "Build", "/w", 5), "started"))
      onEvent(buildId, MessageEventImpl(buildId, MessageEvent.Kind.ERROR, "javac", "broken", "details"))
      onEvent(buildId, FinishBuildEventImpl(buildId, FailureResultImpl(), "failed"))
    }
    // The destructuring fails if fewer than three events arrived.
    val (start, message, finish) = received
    // The start model's buildId is its descriptor's id.
    assertEquals((start as StartBuildEventModel).descriptor.id, start.buildId)
    // The message is an error whose parent is the start event's id.
    assertEquals(MessageEventKind.Error to start.id, (message as MessageEventModel).kind to message.parentId)
    assertEquals(com.jetbrains.rd.ide.model.BuildResultKindModel.Failure, (finish as FinishBuildEventModel).result)
    // The finish event carries the same id as the start event.
    assertEquals(start.id, finish.id)
  }

  /**
   * A text widget whose text is read from text on each query and whose clicks record the event's x
   * coordinate.
   */
  private fun widget(id: String, text: () -> String, clicks: MutableList<Int>) = object : StatusBarWidget {
    override fun ID() = id
    override val presentation = object : StatusBarWidget.TextPresentation {
      override val text get() = text()
      override val alignment = 0f
      override val tooltipText = null
      override val clickConsumer = Consumer<MouseEvent> { clicks += it.x }
    }
  }

  @Test
  fun `the status bar's widgets are mirrored, updated, clicked and removed for a client with access`() {
    // Grants the StatusBarWidgets permission; the last test runs without it and gets no widgets.
    session.protocolModel.grantedPermissions.value = setOf(ClientPermission.StatusBarWidgets)
    val statusBar = WindowManager.getInstance().getStatusBar(project) as IdeStatusBarImpl
    var text = "UTF-8"
    val clicks = ArrayList<Int>()
    statusBar.addWidget(widget("Encoding", { text }, clicks), "right")
    val memory = JTextField("512M").apply {
      addMouseListener(object : MouseAdapter() { override fun mouseClicked(e: MouseEvent) { clicks += -1 } })
    }
    // A custom widget exposes a Swing component instead of a presentation; a client click on it
    // reaches the field's mouse listener, which records -1.
    statusBar.addWidget(object : CustomStatusBarWidget { override fun ID() = "Memory"; override val component = memory }, "right")
    BackendStatusBarHost(session)
    awaitUi()
    val widgets = session.protocolModel.statusBarModel.id2Widgets
    val presentation = (widgets.getValue("Encoding") as PredefinedWidgetModel).presentation as TextWidgetPresentationModel
    assertEquals("UTF-8", presentation.text.value)
    text = "ASCII"
    // The check right after this call passes without awaitUi, so the new text is mirrored at once.
    statusBar.updateWidget("Encoding")
    assertEquals("ASCII", presentation.text.value)
    // The click reaches the widget's consumer with x equal to 7.
    presentation.click.fire(MouseEventModel(MouseEvent.MOUSE_CLICKED, 0, 7, 1, 1, MouseEvent.BUTTON1))
    assertEquals(listOf(7), clicks)
    (widgets.getValue("Memory") as CustomWidgetModel).click.fire(null)
    assertEquals(listOf(7, -1), clicks)
    statusBar.removeWidget("Encoding")
    statusBar.removeWidget("Memory")
    // Removing each widget from the status bar removes its entry from the client's map.
    assertTrue(widgets.isEmpty())
  }

  @Test
  fun `a client without status bar access gets no widgets`() {
    val statusBar = WindowManager.getInstance().getStatusBar(project) as IdeStatusBarImpl
    statusBar.addWidget(widget("Encoding", { "UTF-8" }, ArrayList()), "right")
    // Without the permission the host mirrors nothing, even after the event queue drains.
    BackendStatusBarHost(session)
    awaitUi()
    assertTrue(session.protocolModel.statusBarModel.id2Widgets.isEmpty())
  }
}
