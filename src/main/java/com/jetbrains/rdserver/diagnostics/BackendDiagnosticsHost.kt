package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.asContextElement
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.util.progress.ProgressReporter
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.rd.framework.impl.RdCall
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.diagnosticsModel
import com.jetbrains.rd.platform.codeWithMe.diagnostics.FileTransmissionService
import com.jetbrains.rdserver.core.getProtocol
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import java.io.File
import java.nio.file.Path

/** Diagnostics for one client: answers its requests for the backend's logs and fingerprints, and asks for its logs. */
class BackendDiagnosticsHost(private val session: ClientAppSession) {
  private val model = session.getProtocol().diagnosticsModel
  private val transmission = FileTransmissionService(Path.of(System.getProperty("java.io.tmpdir"), "rdserver-client-${session.clientId.value}"))
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  init {
    model.requestBackendLogs.set { _, projectId ->
      RdTask<com.jetbrains.codeWithMe.model.LogFileData?>().also { task -> scope.launch(session.clientId.asContextElement()) { task.set(getLogsFromBackend(projectId, session)) } }
    }
    model.getFingerprints.set { _, _ -> RdTask<com.jetbrains.codeWithMe.model.FingerprintsData>().apply { set(getFingerprints()) } }
  }

  /** Where files go to this client. */
  fun transmissionHost(): FileTransmissionService = transmission

  /** The client's log request, or null when the client cannot send its logs. */
  fun getLog(): ClientLogRequest? = model.collectLogs.takeIf { it.hasHandler }?.let(::ClientLogRequest)

  /** Asks the client for its logs. */
  class ClientLogRequest(private val collectLogs: RdCall<Unit, String>) {
    /** The client's log zip, copied into a temporary file. */
    suspend fun transmitClientLog(clientDescription: String, session: ClientAppSession): File {
      val clientZip = File(collectLogs.startSuspending(Unit))
      return clientZip.copyTo(FileUtil.createTempFile(FileUtil.sanitizeFileName(clientDescription), ".zip", true), overwrite = true)
    }
  }

  companion object {
    fun getInstance(session: ClientAppSession): BackendDiagnosticsHost = session.service()
  }
}

/** Writes the backend's log folder, and each client's logs under its own name, into the zip [file]. */
internal fun packLogs(project: Project?, file: File, clientLogs: List<Triple<File?, String, String?>>) {
  Compressor.Zip(file).use { zip ->
    zip.addDirectory("backend", File(PathManager.getLogPath()))
    archiveUserLogs(clientLogs, UniqueNameGenerator(), zip)
  }
}

/** One client's logs: (its log zip or null, its name, the error or null). */
internal suspend fun collectSessionLogs(reporter: ProgressReporter, session: ClientAppSession): Triple<File?, String, String?> =
  reporter.itemStep {
    try {
      Triple(getLogsFromClient(session), session.name, null)
    }
    catch (e: CancellationException) {
      throw e
    }
    catch (e: Exception) {
      Triple(null, session.name, e.message ?: e.toString())
    }
  }
