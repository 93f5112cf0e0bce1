// Stand-in for the remote-dev platform's project ids (the platform is not available here): a project goes by name.
package com.jetbrains.rd.platform

import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.RdProjectId

fun Project.getRdProjectId() = RdProjectId(name)

/** The open project of this id, among the clients' project sessions. */
fun RdProjectId.toProject(): Project? = ClientSessionsManager.allProjectSessions().map { it.project }.firstOrNull { it.name == value }
