// Stand-in for the generated project-view models (the real models are not available here): the client's project
// view with its nodes, selection and requests.
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.ide.model.ClientProjectModel
import com.jetbrains.rd.ide.model.RdFileId
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap

data class RdProjectViewNavigation(val fileId: RdFileId)

data class RdProjectViewNode(val id: Int, val parentId: Int?, val name: String, val isDirectory: Boolean)

class RdProjectViewModel {
  val nodes = ViewableMap<Int, RdProjectViewNode>()
  val selection = Property(emptyList<Int>())
  val expandById = RdCall<Int, Unit>()
  val expandByPath = RdCall<String, Int>()
  val expandByFileId = RdCall<RdFileId, Int>()
  val navigate = RdCall<RdProjectViewNavigation, Unit>()
}

val ClientProjectModel.projectViewModel: RdProjectViewModel get() = getOrCreateExtension(RdProjectViewModel::class.java) { RdProjectViewModel() }
