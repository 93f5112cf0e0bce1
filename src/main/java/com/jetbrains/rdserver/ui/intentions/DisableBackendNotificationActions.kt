/*
 * Decides whether a backend notification intention action is accepted for a client session, based
 * on controller status and, when AltEnterMenu timestamps exist, full access.
 */
package com.jetbrains.rdserver.ui.intentions

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.actions.ActionTimestamp
import com.jetbrains.rdserver.permissions.ClientPermissionManager

class DisableBackendNotificationActions : BackendIntentionActionFilter {
    override fun acceptNotificationAction(action: IntentionAction, session: ClientProjectSession): Boolean {
        val timestamps: Array<ActionTimestamp>? = AltEnterMenu.getActionTimestamps()
        val controller = session.isController
        // Without timestamps, only the controller session is accepted and permissions are not
        // consulted.
        if (timestamps == null) return controller
        return controller || ClientPermissionManager.getInstance(session).hasFullAccess()
    }
}
