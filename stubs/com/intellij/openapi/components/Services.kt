// Stand-in for the IDE's service lookup (the host is not available here): one instance per project and class.
package com.intellij.openapi.components

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.project.Project

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)

inline fun <reified T : Any> ClientAppSession.service(): T = getService(T::class.java)
