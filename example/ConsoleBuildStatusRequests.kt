/*
 * Acts as the thin client for console filters, build events and status-bar widgets. Construction
 * registers the host's own link filters, grants the client the widget and file-write permissions,
 * and adds three widgets. It then records every build event on the client model and creates the
 * console-filter, build and status-bar hosts on the project session. Each request drives the
 * client-side protocol model or the host's status bar and reports what the other side now holds.
 * The requests share three pieces of state: the last filter result, which navigate reads; the
 * events collected for build; and the texts that the text widgets show.
 */
package example

import com.intellij.build.BuildViewManager
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.FilePosition
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.impl.FinishBuildEventImpl
import com.intellij.build.events.impl.FinishEventImpl
import com.intellij.build.events.impl.MessageEventImpl
import com.intellij.build.events.impl.OutputBuildEventImpl
import com.intellij.build.events.impl.ProgressBuildEventImpl
import com.intellij.build.events.impl.StartBuildEventImpl
import com.intellij.build.events.impl.StartEventImpl
import com.intellij.build.events.impl.SuccessResultImpl
import com.intellij.execution.filters.ConsoleFilterProvider
import com.intellij.execution.filters.Filter
import com.intellij.execution.filters.HyperlinkInfo
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.CustomStatusBarWidget
import com.intellij.openapi.wm.StatusBarWidget
import com.intellij.openapi.wm.WindowManager
import com.intellij.openapi.wm.impl.status.IdeStatusBarImpl
import com.intellij.unscramble.AnalyzeStacktraceUtil
import com.intellij.util.Consumer
import com.jetbrains.rd.ide.model.ApplyFilterArgs
import com.jetbrains.rd.ide.model.ClientPermission
import com.jetbrains.rd.ide.model.CustomWidgetModel
import com.jetbrains.rd.ide.model.FilterHighlighterModelBase
import com.jetbrains.rd.ide.model.FilterHyperlinkModel
import com.jetbrains.rd.ide.model.FilterKind
import com.jetbrains.rd.ide.model.MouseEventModel
import com.jetbrains.rd.ide.model.NavigateArgs
import com.jetbrains.rd.ide.model.PredefinedWidgetModel
import com.jetbrains.rd.ide.model.buildModel
import com.jetbrains.rd.ide.model.filterProviderModel
import com.jetbrains.rd.ide.model.statusBarModel
import com.jetbrains.rdserver.build.BuildHost
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.filters.BackendConsoleFilterHost
import com.jetbrains.rdserver.status.BackendStatusBarHost
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.io.path.name
import javax.swing.JTextField

/** A filter that links each match of [pattern] to what [link] makes of it (null: no link). */
class LinkFilter(private val pattern: Regex, private val link: (MatchResult) -> HyperlinkInfo?) : Filter {
  override fun applyFilter(line: String, entireLength: Int): Filter.Result? {
    val lineStart = entireLength - line.length
    val items = pattern.findAll(line).mapNotNull { match ->
      link(match)?.let { Filter.ResultItem(lineStart + match.range.first, lineStart + match.range.last + 1, it, null, null) }
    }.toList()
    // Returns null when the line has no links rather than an empty result.
    return if (items.isEmpty()) null else Filter.Result(items)
  }
}

/** The IDE's part: a console filter that links URLs, a stack-trace filter that links `File.kt:12` to the project's files. */
fun registerConsoleFilters(project: Project, out: (String) -> Unit) {
  ConsoleFilterProvider.FILTER_PROVIDERS.registerExtension(ConsoleFilterProvider {
    arrayOf(LinkFilter(Regex("https?://\\S+")) { match -> HyperlinkInfo { out("browse ${match.value}") } })
  })
  // "Main.kt:12" gives group 1 "Main.kt" and group 2 "12". The project tree is walked for each
  // match, and the first file with that name is used; use closes the walk stream.
  AnalyzeStacktraceUtil.EP_NAME.registerExtension(LinkFilter(Regex("(\\w+\\.\\w+):(\\d+)")) { match ->
    val file = Files.walk(project.basePath).use { paths -> paths.filter { it.name == match.groupValues[1] }.findFirst().orElse(null) }
    // When no file matches, the result is null and the match gets no link.
    file?.let { HyperlinkInfo { out("open $file at line ${match.groupValues[2]}") } }
  })
}

/** The client's side of console filters, build events and the status bar. */
class ConsoleBuildStatusRequests(private val host: BackendHostExample, private val out: (String) -> Unit) {
  private val model = host.projectSession.protocolModel
  private val statusBar = WindowManager.getInstance().getStatusBar(host.project) as IdeStatusBarImpl
  /**
   * Set by filter and read by navigate, so navigate acts on the most recent filter only.
   */
  private var lastFilter: Pair<ApplyFilterArgs, List<FilterHighlighterModelBase>>? = null
  /**
   * Filled by the build-event subscription and cleared at the start of each build.
   */
  private val builtEvents = ArrayList<String>()
  /**
   * Text widgets read their text here on every access, so setWidgetText can change it without
   * replacing the widget.
   */
  private val widgetTexts = HashMap<String, String>()

  init {
    registerConsoleFilters(host.project, out)
    model.grantedPermissions.value = setOf(ClientPermission.StatusBarWidgets, ClientPermission.FileWrite)
    statusBar.addWidget(textWidget("Encoding", "UTF-8", null), "right")
    // The Encoding widget has no click consumer; Branch prints the click position.
    statusBar.addWidget(textWidget("Branch", "main", Consumer { out("branch widget clicked at ${it.x},${it.y}") }), "left")
    statusBar.addWidget(memoryWidget(), "right")
    // Every event on the client's build model is recorded as a string until the next build clears
    // the list.
    model.buildModel.events.advise(host.lifetime) { builtEvents += it.toString() }
    BackendConsoleFilterHost(host.projectSession)
    BuildHost(host.projectSession)
    BackendStatusBarHost(host.projectSession)
  }

  private fun textWidget(id: String, text: String, onClick: Consumer<MouseEvent>?) = object : StatusBarWidget {
    override fun ID() = id
    override val presentation = object : StatusBarWidget.TextPresentation {
      // getValue cannot miss, because the also block stores the id as soon as the widget is made.
      override val text get() = widgetTexts.getValue(id)
      override val alignment = 0f
      override val tooltipText = "$id widget"
      override val clickConsumer = onClick
    }
  }.also { widgetTexts[id] = text }

  /** A widget with a component of its own, which the client gets converted and whose clicks it replays. */
  private fun memoryWidget() = object : CustomStatusBarWidget {
    override fun ID() = "Memory"
    // Not editable, so the only way to change its text is setWidgetText, which writes to this
    // field directly.
    override val component = JTextField("512 of 2048M").apply {
      isEditable = false
      addMouseListener(object : MouseAdapter() {
        override fun mouseClicked(e: MouseEvent) = out("memory widget clicked at ${e.x},${e.y}")
      })
    }
  }

  /** Changes a widget's text as its plug-in does, and tells the status bar. */
  private fun setWidgetText(id: String, text: String): String {
    // A custom widget holds its text in its component, a text widget in widgetTexts; an unknown id
    // ends here without an update.
    when (val widget = statusBar.getWidget(id)) {
      is CustomStatusBarWidget -> (widget.component as JTextField).text = text
      null -> return "no widget $id"
      else -> widgetTexts[id] = text
    }
    // Tells the status bar to re-read the widget, then reports the client model's entry for the
    // id.
    statusBar.updateWidget(id)
    return "$id: ${model.statusBarModel.id2Widgets[id]}"
  }

  private fun filter(kind: String, text: String): String {
    // A literal backslash-n typed on the console becomes a line break. The kind must match a
    // FilterKind name in any case, or first throws NoSuchElementException, which is shown as an
    // error line.
    val args = ApplyFilterArgs(text.replace("\\n", "\n"), FilterKind.entries.first { it.name.equals(kind, ignoreCase = true) })
    // Blocks up to 10 seconds for the client-side call; a timeout surfaces as an error line.
    val result = model.filterProviderModel.applyFilter.start(host.lifetime, args).result.get(10, TimeUnit.SECONDS)
    lastFilter = args to result
    // Numbers each highlight from 0; those are the indices navigate takes.
    return result.withIndex().joinToString("\n") { (i, item) -> "$i: $item" }.ifEmpty { "no highlights" }
  }

  private fun navigate(index: Int): String {
    val (args, items) = lastFilter ?: return "apply a filter first"
    // An index past the list throws IndexOutOfBoundsException, which handle shows as the usage
    // line.
    val link = items[index] as? FilterHyperlinkModel ?: return "item $index is no hyperlink"
    // Sends the filtered text and kind again with the chosen link.
    model.filterProviderModel.navigate.fire(NavigateArgs(args.text, args.filterKind, link))
    return "navigating to item $index"
  }

  private fun build(): String {
    // A fresh object identifies this build, and every event below carries it.
    val buildId = Any()
    val buildView = host.project.service<BuildViewManager>()
    val source = host.project.basePath.resolve("Main.kt").toFile()
    // Cleared first, so the reply shows only this build's events.
    builtEvents.clear()
    // Events are sent in order: the build starts, compile starts, an output line, a warning in
    // Main.kt at position 3, 8, one-of-one progress, compile finishes and the build finishes.
    listOf(
      StartBuildEventImpl(DefaultBuildDescriptor(buildId, "Build", host.project.basePath.toString(), System.currentTimeMillis()), "build started"),
      StartEventImpl("compile", buildId, "compile"),
      OutputBuildEventImpl("compile", "compiling 1 file", isStdOut = true),
      MessageEventImpl("compile", MessageEvent.Kind.WARNING, "Kotlin", "unused variable", "x is never used", FileNavigatable(host.project, FilePosition(source, 3, 8))),
      ProgressBuildEventImpl("compile", buildId, 1, 1, "files", "compiled"),
      FinishEventImpl("compile", buildId, SuccessResultImpl(), "compile done"),
      FinishBuildEventImpl(buildId, SuccessResultImpl(), "build finished"),
    ).forEach { buildView.onEvent(buildId, it) }
    // Lists what the client model recorded by the time the onEvent calls returned.
    return builtEvents.joinToString("\n")
  }

  private fun click(id: String): String {
    // Fires a click on the client's model, so it travels back to the host widget's click handler.
    when (val widget = model.statusBarModel.id2Widgets[id]) {
      is PredefinedWidgetModel -> widget.presentation.click.fire(MouseEventModel(MouseEvent.MOUSE_CLICKED, 0, 4, 2, 1, MouseEvent.BUTTON1))
      is CustomWidgetModel -> widget.click.fire(null)
      null -> return "no widget $id"
    }
    return "clicked $id"
  }

  val requests: Map<String, Request> = linkedMapOf(
    "filter" to Request("filter console|stacktrace|all TEXT   highlight a text (\\n between lines) as the client's console") { a ->
      filter(a[0], a.drop(1).joinToString(" "))
    },
    "navigate" to Request("navigate N   open hyperlink N of the last filtered text") { a -> navigate(a[0].toInt()) },
    "build" to Request("build   run a small build; prints the events the client receives") { build() },
    "widgets" to Request("widgets   list the client's status bar widgets") {
      // Prints "no widgets" when the client model holds none.
      model.statusBarModel.id2Widgets.entries.joinToString("\n") { (id, widget) -> "$id: $widget" }.ifEmpty { "no widgets" }
    },
    "widget-click" to Request("widget-click ID   click a status bar widget as the client") { a -> click(a[0]) },
    "widget-set" to Request("widget-set ID TEXT   a plug-in changes its widget's text") { a -> setWidgetText(a[0], a.drop(1).joinToString(" ").ifEmpty { throw IndexOutOfBoundsException() }) },
    "widget-remove" to Request("widget-remove ID   a plug-in's widget leaves the status bar") { a ->
      if (statusBar.getWidget(a[0]) == null) "no widget ${a[0]}" else "removed ${a[0]}".also { statusBar.removeWidget(a[0]) }
    },
  )
}
