// Stand-in for the IDE's build event classes (the host is not available here).
package com.intellij.build.events.impl

import com.intellij.build.BuildDescriptor
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.MessageEventResult
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable

abstract class AbstractBuildEvent(override val id: Any, override val parentId: Any?, override val message: String) : BuildEvent {
  /**
   * Stamped when the object is built; the platform's AbstractBuildEvent takes the event time as a
   * constructor argument.
   */
  override val eventTime = System.currentTimeMillis()
}

/**
 * Its event time is construction time here, not the descriptor's startTime as in the platform.
 */
class StartBuildEventImpl(override val buildDescriptor: BuildDescriptor, message: String) :
  AbstractBuildEvent(buildDescriptor.id, null, message), StartBuildEvent

class StartEventImpl(id: Any, parentId: Any?, message: String) : AbstractBuildEvent(id, parentId, message), StartEvent

class FinishEventImpl(id: Any, parentId: Any?, override val result: EventResult, message: String) : AbstractBuildEvent(id, parentId, message), FinishEvent

class FinishBuildEventImpl(id: Any, override val result: EventResult, message: String) : AbstractBuildEvent(id, null, message), FinishBuildEvent

class SuccessResultImpl : SuccessResult

class FailureResultImpl : FailureResult

class OutputBuildEventImpl(parentId: Any?, message: String, override val isStdOut: Boolean) : AbstractBuildEvent(Any(), parentId, message), OutputBuildEvent

class ProgressBuildEventImpl(id: Any, parentId: Any?, override val total: Long, override val progress: Long, override val unit: String, message: String) :
  AbstractBuildEvent(id, parentId, message), ProgressBuildEvent

class MessageEventImpl(parentId: Any?, override val kind: MessageEvent.Kind, override val group: String, message: String, details: String?,
                       private val navigatable: Navigatable? = null) : AbstractBuildEvent(Any(), parentId, message), MessageEvent {
  override val result = MessageEventResult(details)
  override fun getNavigatable(project: Project) = navigatable
}
