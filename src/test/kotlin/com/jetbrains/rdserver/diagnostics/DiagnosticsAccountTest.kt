/*
 * Tests diagnostics and account services against client sessions registered in
 * ClientSessionsManager, each joined to a temporary project. The log tests point rdserver.logPath
 * at a temporary folder holding one backend log. Chosen clients answer log requests with a
 * prepared zip. The host's own session joins the project for the length of a test and is cleared
 * afterwards. The other tests read fingerprints from the file named by rdserver.fingerprints and
 * follow a client's account data through its protocol model.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.ui.JBAccountInfoService
import com.intellij.util.io.Compressor
import com.jetbrains.rd.framework.impl.RdTask
import com.jetbrains.rd.ide.model.AuthData
import com.jetbrains.rd.ide.model.UserModel
import com.jetbrains.rd.ide.model.diagnosticsModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.ClientAccountService
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class DiagnosticsAccountTest {
  @TempDir
  lateinit var dir: Path
  /**
   * Lazy, because JUnit injects dir only after the instance is constructed.
   */
  private val project by lazy { Project(dir) }

  /**
   * Registers a non-controller session under name and joins it to the shared project.
   */
  private fun client(name: String): ClientAppSession {
    val session = ClientAppSession(ClientId(name), name, isController = false)
    ClientSessionsManager.register(session)
    session.projectSessions += ClientProjectSession(session, project)
    return session
  }

  /** [session]'s client answers a request for its logs with a zip of one log. */
  private fun serveClientLogs(session: ClientAppSession) {
    // The zip sits in the temporary folder under the session's name, so each client gets its own
    // file.
    val clientLog = dir.resolve("${session.name}.zip").toFile()
    Compressor.Zip(clientLog).use { it.addFile("client.log", "hello".byteInputStream()) }
    // The client's collectLogs call answers at once with the zip's path and ignores both
    // arguments.
    session.getProtocol().diagnosticsModel.collectLogs.set { _, _ -> RdTask<String>().apply { set(clientLog.path) } }
  }

  /**
   * The names of all entries in the zip, as a set, so their order doesn't matter.
   */
  private fun entries(file: File) = ZipFile(file).use { zip -> zip.entries().asSequence().map { it.name }.toSet() }

  private fun useLogFolder() {
    val logs = Files.createDirectories(dir.resolve("logs"))
    Files.writeString(logs.resolve("backend.log"), "started")
    // This is a system property, so it stays set for later tests in the same JVM.
    System.setProperty("rdserver.logPath", logs.toString())
  }

  @Test
  fun `collected logs hold the backend's log folder and the other clients' logs`() {
    useLogFolder()
    serveClientLogs(client("guest-logs"))
    client("without-logs")
    // The local host's session already exists, and ClientId.localId finds it.
    val host = ClientSessionsManager.getAppSession(ClientId.localId)!!
    host.projectSessions += ClientProjectSession(host, project)
    // The expected entries put the backend's log under backend/ and a client's files under the
    // client's name. without-logs serves nothing and adds no entry.
    val zip = runBlocking { collectLogsBackend(null, collectClientLogs = true) }
    // Cleared so the host's project session does not carry over into other tests.
    host.projectSessions.clear()
    assertEquals(setOf("backend/backend.log", "guest-logs/client.log"), entries(zip))
  }

  @Test
  fun `a non-owner's log request asks the host user, and only OK sends the zip, without its own logs, to the client`() {
    useLogFolder()
    val guest = client("guest-request")
    serveClientLogs(guest)
    val host = ClientSessionsManager.getAppSession(ClientId.localId)!!
    host.projectSessions += ClientProjectSession(host, project)
    // The guest's diagnostics host is created before requestBackendLogs is started.
    BackendDiagnosticsHost.getInstance(guest)
    val request = guest.getProtocol().diagnosticsModel.requestBackendLogs
    // Every dialog is answered with Cancel: the host user refuses, and the request returns null.
    Messages.answerer = { _, _ -> Messages.CANCEL }
    assertNull(request.start(com.jetbrains.rd.util.lifetime.Lifetime.Eternal, null).result.get())

    Messages.answerer = { _, _ -> Messages.OK }
    // With OK and the project's id, the request returns data that names the zip the client
    // receives.
    val data = request.start(com.jetbrains.rd.util.lifetime.Lifetime.Eternal, project.getRdProjectId()).result.get()!!
    // The zip arrives in the temp folder under rdserver-client- plus the session name, and its
    // file name joins the data's uuid and name.
    val received = Path.of(System.getProperty("java.io.tmpdir"), "rdserver-client-guest-request", "${data.uuid}-${data.name}")
    // Polls up to 50 times, 100 ms apart (about five seconds), because the file arrives after the
    // request returns.
    repeat(50) { if (!Files.exists(received)) Thread.sleep(100) }
    host.projectSessions.clear()
    // Holds only the backend log: the guest's own logs are left out of what it receives.
    assertEquals(setOf("backend/backend.log"), entries(received.toFile()))
  }

  @Test
  fun `fingerprints are the ones kept for the host`() {
    val kept = dir.resolve("fingerprints.json")
    Files.writeString(kept, "[\"a1\", \"b2\"]")
    System.setProperty("rdserver.fingerprints", kept.toString())
    // The JSON array in the file comes back in order.
    assertEquals(listOf("a1", "b2"), getFingerprints().fingerprints)
  }

  @Test
  fun `account data follows the client's model, and licence requests go to the client`() {
    val guest = client("guest-account")
    val model = guest.getProtocol().jbaInfoModel
    ClientAccountService.serve(model)
    val account = BackendJbaInfoModelHost.getInstance(guest)
    // No auth data is on the model yet, so there is no user.
    assertNull(account.userData.value)
    // Setting auth data on the client's model updates both userData and idToken on the backend
    // side.
    model.jbaAuthData.value = AuthData(UserModel("7", "ann", null), "token")
    assertEquals("ann" to "token", account.userData.value?.loginName to account.idToken.value)
    // The licence request goes to the client, and the test expects LoadFailed here.
    assertTrue(runBlocking { account.getAvailableLicenses("IU") } is JBAccountInfoService.LicenseListResult.LoadFailed)
  }
}
