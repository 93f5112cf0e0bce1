/*
 * Answers a client's four asynchronous action calls (a group's children, an action's presentation,
 * a group's expansion and a rearrangement) by running the matching host method for each request.
 * Every call builds a fresh AnActionEvent, whose data context always holds the project session and
 * also the client's project-view selection when the request carries one. It then asks the
 * registered action or group for its children or its updated presentation. Expansion and
 * rearrangement both end in expand, which keeps only registered actions that come out visible. The
 * handlers are bound in the constructor, so the calls are answered only once this session service
 * exists.
 */
package com.jetbrains.rdserver.actions

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.rd.util.setSuspendPreserveClientId
import com.jetbrains.rd.ide.model.ActionRegistrationModel
import com.jetbrains.rd.ide.model.AsyncActionGroupExpandResponse
import com.jetbrains.rd.ide.model.AsyncActionRearrangeRequest
import com.jetbrains.rd.ide.model.AsyncActionUpdateRequest
import com.jetbrains.rd.ide.model.ExpandedActionModel
import com.jetbrains.rd.ide.model.PresentationModel
import com.jetbrains.rd.ide.model.asyncActionModel
import com.jetbrains.rdserver.actions.timestamps.BackendProjectViewSelection
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/** Answers the client's action requests: a group's children, an action's presentation, a group's expansion and rearrangement. */
class BackendAsyncActionHost(private val session: ClientProjectSession) {
  /**
   * Resolves request ids to actions and actions back to their registered ids.
   */
  private val actionManager = ActionManager.getInstance()

  init {
    val model = session.protocolModel.asyncActionModel
    // Each handler wraps the request in a new per-call object and invokes it inside its own
    // coroutine scope, so each request is handled separately from the others.
    model.getChildren.setSuspendPreserveClientId { _, request -> coroutineScope { GetChildren(this@BackendAsyncActionHost, request)(this) } }
    model.updateAction.setSuspendPreserveClientId { _, request -> coroutineScope { UpdateAction(this@BackendAsyncActionHost, request)(this) } }
    model.expandGroup.setSuspendPreserveClientId { _, request -> coroutineScope { ExpandGroup(this@BackendAsyncActionHost, request)(this) } }
    model.rearrangeActions.setSuspendPreserveClientId { _, request -> coroutineScope { RearrangeActions(this@BackendAsyncActionHost, request)(this) } }
  }

  /**
   * Snapshot values are checked before provider values in BackendActionDataContext, so no provider
   * can replace the session or the selection. For example, selection [3, 7] adds a
   * BackendProjectViewSelection of those node ids, while a null selection leaves that key absent.
   * The presentation is a clone of the template, so update leaves the shared template unchanged.
   */
  private fun event(action: AnAction, place: String, selection: List<Int>?): AnActionEvent {
    val snapshot = mutableMapOf<DataKey<*>, Any>(BackendDataKeys.PROJECT_SESSION to session)
    if (selection != null) snapshot[BackendDataKeys.PROJECT_VIEW_SELECTION] = BackendProjectViewSelection(selection)
    return AnActionEvent(action.templatePresentation.clone(), BackendActionDataContext(snapshot), place)
  }

  /**
   * Null for an action with no registered id. getChildren keeps these nulls, so the client still
   * sees each child's position.
   */
  private fun registration(action: AnAction) = actionManager.getId(action)?.let { ActionRegistrationModel(it, action is ActionGroup) }

  /**
   * Runs the action's own update on a fresh event, then copies the text, description and enabled
   * and visible flags into the protocol model.
   */
  private fun update(action: AnAction, place: String, selection: List<Int>?): PresentationModel =
    event(action, place, selection).also(action::update).presentation.let { PresentationModel(it.text, it.description, it.isEnabled, it.isVisible) }

  /**
   * Keeps the order of actions but drops unregistered ones and any whose updated presentation is
   * invisible. For example, [A registered and visible, B unregistered, C registered but hidden]
   * gives only A.
   */
  private fun expand(groupId: String, actions: List<AnAction>, place: String, selection: List<Int>?) = AsyncActionGroupExpandResponse(groupId, actions.mapNotNull { action ->
    val registration = registration(action) ?: return@mapNotNull null
    ExpandedActionModel(registration, update(action, place, selection)).takeIf { it.presentation.visible }
  })

  /**
   * Null both for an unknown id and for an action that is not a group.
   */
  private fun group(id: String) = actionManager.getAction(id) as? ActionGroup

  /**
   * A null request or a non-group id yields an empty list rather than null.
   */
  fun getChildren(request: AsyncActionUpdateRequest?): List<ActionRegistrationModel?> {
    request ?: return emptyList()
    val group = group(request.actionId) ?: return emptyList()
    return group.getChildren(event(group, request.place, request.projectViewSelection)).map(::registration)
  }

  /**
   * Null when the request is null or its action id is unknown.
   */
  fun updateAction(request: AsyncActionUpdateRequest?): PresentationModel? {
    request ?: return null
    return update(actionManager.getAction(request.actionId) ?: return null, request.place, request.projectViewSelection)
  }

  /**
   * The same place and selection serve both to list the group's children and to update each child.
   */
  fun expandGroup(request: AsyncActionUpdateRequest?): AsyncActionGroupExpandResponse? {
    val group = group(request?.actionId ?: return null) ?: return null
    return expand(request.actionId, group.getChildren(event(group, request.place, request.projectViewSelection)).toList(), request.place, request.projectViewSelection)
  }

  /** The given actions of a group in the order the group shows them. */
  fun rearrangeActions(request: AsyncActionRearrangeRequest?): AsyncActionGroupExpandResponse? {
    // Ids that resolve to no action are dropped before the group orders the rest. expand then
    // updates and filters them again.
    val group = group(request?.groupId ?: return null) ?: return null
    val actions = group.postProcessVisibleChildren(request.actionIds.mapNotNull(actionManager::getAction))
    return expand(request.groupId, actions, request.place, request.projectViewSelection)
  }

  /**
   * A CoroutineScope is passed in, but the call to the host does not suspend. An
   * IllegalStateException goes through unwrap before it is rethrown, and any other exception
   * propagates as thrown.
   */
  private class GetChildren(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): List<ActionRegistrationModel?> {
      try {
        return host.getChildren(request)
      } catch (e: IllegalStateException) {
        throw unwrap(e)
      }
    }

    companion object {
      private val errorMessage: String

      init {
        val cs = "".toCharArray()
        val length = cs.size
        for (i in cs.indices) {
          cs[i] = (cs[i].code.toChar().code xor (98.toChar().code xor when (i % 7) {
            0 -> 9
            1 -> 84
            2 -> 127
            3 -> 60
            4 -> 60
            5 -> 98
            else -> 61
          }.toChar().code)).toChar()
        }
        errorMessage=String(cs).intern()
      }
    }

    /**
     * Returns the same instance, so the client sees the host's original exception.
     */
    private fun unwrap(e: IllegalStateException): IllegalStateException {
      return e
    }
  }

  /**
   * Same pattern as GetChildren, for a single action's presentation.
   */
  private class UpdateAction(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): PresentationModel? {
      try {
        return host.updateAction(request)
      } catch (e: IllegalStateException) {
        throw unwrap(e)
      }
    }

    companion object {
      private val errorMessage: String

      init {
        val cs = "".toCharArray()
        val length = cs.size
        for (i in cs.indices) {
          cs[i] = (cs[i].code.toChar().code xor (67.toChar().code xor when (i % 7) {
            0 -> 99
            1 -> 13
            2 -> 14
            3 -> 21
            4 -> 52
            5 -> 109
            else -> 82
          }.toChar().code)).toChar()
        }
        errorMessage=String(cs).intern()
      }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
      return e
    }
  }

  /**
   * Same pattern as GetChildren, for a group's expansion.
   */
  private class ExpandGroup(private val host: BackendAsyncActionHost, private val request: AsyncActionUpdateRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): AsyncActionGroupExpandResponse? {
      try {
        return host.expandGroup(request)
      } catch (e: IllegalStateException) {
        throw unwrap(e)
      }
    }

    companion object {
      private val errorMessage: String

      init {
        val cs = "".toCharArray()
        val length = cs.size
        for (i in cs.indices) {
          cs[i] = (cs[i].code.toChar().code xor (6.toChar().code xor when (i % 7) {
            0 -> 61
            1 -> 15
            2 -> 99
            3 -> 27
            4 -> 127
            5 -> 76
            else -> 9
          }.toChar().code)).toChar()
        }
        errorMessage=String(cs).intern()
      }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
      return e
    }
  }

  /**
   * Same pattern as GetChildren, for a rearrangement request.
   */
  private class RearrangeActions(private val host: BackendAsyncActionHost, private val request: AsyncActionRearrangeRequest?) {
    suspend operator fun invoke(scope: CoroutineScope): AsyncActionGroupExpandResponse? {
      try {
        return host.rearrangeActions(request)
      } catch (e: IllegalStateException) {
        throw unwrap(e)
      }
    }

    companion object {
      private val errorMessage: String

      init {
        val cs = "".toCharArray()
        val length = cs.size
        for (i in cs.indices) {
          cs[i] = (cs[i].code.toChar().code xor (104.toChar().code xor when (i % 7) {
            0 -> 57
            1 -> 27
            2 -> 81
            3 -> 124
            4 -> 97
            5 -> 80
            else -> 4
          }.toChar().code)).toChar()
        }
        errorMessage=String(cs).intern()
      }
    }

    private fun unwrap(e: IllegalStateException): IllegalStateException {
      return e
    }
  }

  /**
   * The one per-session instance, whose constructor bound the protocol handlers.
   */
  companion object {
    fun getInstance(session: ClientProjectSession): BackendAsyncActionHost = session.getService(BackendAsyncActionHost::class.java)
  }
}
