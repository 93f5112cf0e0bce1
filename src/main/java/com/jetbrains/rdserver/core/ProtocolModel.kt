package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rd.ide.model.ClientAppModel
import com.jetbrains.rd.ide.model.ClientProjectModel
import java.util.concurrent.ConcurrentHashMap

private val projectModels = ConcurrentHashMap<ClientProjectSession, ClientProjectModel>()

/** The root protocol model that the client of this project session watches. */
val ClientProjectSession.protocolModel: ClientProjectModel
  get() = projectModels.computeIfAbsent(this) { ClientProjectModel() }

private val appModels = ConcurrentHashMap<ClientAppSession, ClientAppModel>()

/** The root protocol model of this client's application session. */
fun ClientAppSession.getProtocol(): ClientAppModel = appModels.computeIfAbsent(this) { ClientAppModel() }
