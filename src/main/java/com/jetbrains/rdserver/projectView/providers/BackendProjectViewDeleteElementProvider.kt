package com.jetbrains.rdserver.projectView.providers

import com.intellij.ide.DeleteProvider

/** Deletes the client's project-view selection. */
object BackendProjectViewDeleteElementProvider : DeleteProvider
