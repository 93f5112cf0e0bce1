package com.jetbrains.rdserver.build

import com.intellij.build.BuildViewManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.service
import com.jetbrains.rd.ide.model.buildModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.core.protocolModel

/** Sends every event of the project's build view to the client of [session] as its protocol model. */
class BuildHost(private val session: ClientProjectSession) : LifetimedService() {
  init {
    val project = session.project
    project.service<BuildViewManager>().addListener({ buildId, event ->
      if (serviceLifetime.isAlive) session.protocolModel.buildModel.events.fire(event.toProtocolModel(project, buildId))
    }, this)
  }
}
