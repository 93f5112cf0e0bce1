/*
 * Carries one project view navigation request and, when invoked from a coroutine, hands it
 * straight to the binding's suspending navigation method.
 */
package com.jetbrains.rdserver.projectView

import com.jetbrains.codeWithMe.model.RdProjectViewNavigation

import kotlinx.coroutines.CoroutineScope

internal class NavigateAction(
  private val owner: BackendProjectViewPaneBinding,
  private val navigationRequest: RdProjectViewNavigation
) {
  suspend operator fun invoke(scope: CoroutineScope) {
    owner.navigateSuspending(navigationRequest)
  }
}
