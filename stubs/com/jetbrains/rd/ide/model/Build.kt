// Stand-in for the generated build-view models (the real models are not available here).
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.Signal

enum class MessageEventKind { Error, Warning, Info, Statistics, Simple }

enum class BuildResultKindModel { Success, Failure, Skipped, Other }

data class FilePositionModel(val path: String, val line: Int, val column: Int)

data class BuildDescriptorModel(val id: Long, val title: String, val workingDir: String, val startTime: Long,
                                val activateOnAdded: Boolean?, val activateOnFailed: Boolean?, val autoFocus: Boolean?)

sealed class BuildEventModel(val buildId: Long, val id: Long, val parentId: Long?, val eventTime: Long, val message: String) {
  protected open val details: String get() = ""
  override fun toString() = "${javaClass.simpleName}(build=$buildId, id=$id, parent=$parentId, '$message'$details)"
}

class StartBuildEventModel(val descriptor: BuildDescriptorModel, val consoleTextControlId: TextControlId?, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message) {
  override val details get() = ", $descriptor"
}

class StartEventModel(buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) : BuildEventModel(buildId, id, parentId, eventTime, message)

class FinishBuildEventModel(val result: BuildResultKindModel, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message) {
  override val details get() = ", $result"
}

class FinishEventModel(val result: BuildResultKindModel, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message) {
  override val details get() = ", $result"
}

class MessageEventModel(val kind: MessageEventKind, val group: String, val navigatable: FilePositionModel?, val detailsText: String?, buildId: Long, id: Long, parentId: Long, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message) {
  override val details get() = ", $kind, $group, $navigatable"
}

class OutputBuildEventModel(val isStdOut: Boolean, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message)

class ProgressBuildEventModel(val total: Long, val progress: Long, val unit: String, buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) :
  BuildEventModel(buildId, id, parentId, eventTime, message) {
  override val details get() = ", $progress/$total $unit"
}

class PlainBuildEventModel(buildId: Long, id: Long, parentId: Long?, eventTime: Long, message: String) : BuildEventModel(buildId, id, parentId, eventTime, message)

class BuildModel {
  val events = Signal<BuildEventModel>()
}

val ClientProjectModel.buildModel: BuildModel get() = getOrCreateExtension(BuildModel::class.java) { BuildModel() }
