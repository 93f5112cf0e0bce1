// Stand-in for the generated action-system models (the real models are not available here): file ids, and the
// client's asynchronous requests for action groups and presentations.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.impl.RdCall

/** A file as the client names it: its URL. */
data class RdFileId(val url: String)

/** An action or group, at [place], for the client's project-view selection (node ids) when it has one. */
data class AsyncActionUpdateRequest(val actionId: String, val place: String, val projectViewSelection: List<Int>?)

data class AsyncActionRearrangeRequest(val groupId: String, val place: String, val actionIds: List<String>, val projectViewSelection: List<Int>?)

data class ActionRegistrationModel(val actionId: String, val isGroup: Boolean)

data class PresentationModel(val text: String?, val description: String?, val enabled: Boolean, val visible: Boolean)

data class ExpandedActionModel(val action: ActionRegistrationModel, val presentation: PresentationModel)

data class AsyncActionGroupExpandResponse(val groupId: String, val children: List<ExpandedActionModel>)

class AsyncActionModel {
  val getChildren = RdCall<AsyncActionUpdateRequest?, List<ActionRegistrationModel?>>()
  val updateAction = RdCall<AsyncActionUpdateRequest?, PresentationModel?>()
  val expandGroup = RdCall<AsyncActionUpdateRequest?, AsyncActionGroupExpandResponse?>()
  val rearrangeActions = RdCall<AsyncActionRearrangeRequest?, AsyncActionGroupExpandResponse?>()
}

val ClientProjectModel.asyncActionModel: AsyncActionModel get() = getOrCreateExtension(AsyncActionModel::class.java) { AsyncActionModel() }
