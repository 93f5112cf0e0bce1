package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

/** The delete provider that an action on the client's project-view selection is offered. */
object BackendProjectViewDeleteElementProvider : DeleteProvider
