// Stand-in for the IDE's build view API (the host is not available here): build descriptors, file positions, and
// the build view that hands each event to its listeners.
package com.intellij.build

import com.intellij.build.events.BuildEvent
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

interface BuildDescriptor {
  val id: Any
  val title: String
  val workingDir: String
  val startTime: Long
}

class DefaultBuildDescriptor(override val id: Any, override val title: String, override val workingDir: String, override val startTime: Long) : BuildDescriptor {
  var isActivateToolWindowWhenAdded = false
  var isActivateToolWindowWhenFailed = true
  var isAutoFocusContent = false
}

data class FilePosition(val file: File, val line: Int, val column: Int)

class FileNavigatable(private val project: Project, val fileDescriptor: FilePosition?) : Navigatable {
  override fun navigate(requestFocus: Boolean) = Unit
}

fun interface BuildProgressListener {
  fun onEvent(buildId: Any, event: BuildEvent)
}

/** The project's build view: build tools report their events here. */
class BuildViewManager(private val project: Project) : BuildProgressListener {
  private val listeners = CopyOnWriteArrayList<BuildProgressListener>()

  fun addListener(listener: BuildProgressListener, parent: Disposable) {
    listeners += listener
  }

  override fun onEvent(buildId: Any, event: BuildEvent) = listeners.forEach { it.onEvent(buildId, event) }
}
