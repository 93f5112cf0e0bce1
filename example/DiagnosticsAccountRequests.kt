/*
 * Acts as the thin client for diagnostics and account information. Construction chooses a log
 * folder, points rdserver.logPath at it and routes the root java.util.logging output to
 * backend.log there. It then gives the local app session a session for this project and installs a
 * dialog answerer that returns dialogAnswer. It also answers the client's collectLogs call with a
 * small zip of its own, serves the account model and creates the diagnostics host. Each request
 * calls a backend diagnostics or account API and prints the result.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.gdpr.Version
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.ui.Messages
import com.intellij.ui.JBAccountInfoService
import com.intellij.util.io.Compressor
import com.jetbrains.rd.ide.model.diagnosticsModel
import com.jetbrains.rd.ide.model.jbaInfoModel
import com.jetbrains.rd.platform.codeWithMe.jba.ClientAccountService
import com.jetbrains.rd.platform.getRdProjectId
import com.jetbrains.rdserver.core.getProtocol
import com.jetbrains.rdserver.diagnostics.BackendDiagnosticsHost
import com.jetbrains.rdserver.diagnostics.collectLogsBackend
import com.jetbrains.rdserver.jba.BackendJbaInfoModelHost
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.logging.FileHandler
import java.util.logging.Logger
import java.util.logging.SimpleFormatter
import java.util.zip.ZipFile

/** The client's side of diagnostics and account info; the host's log folder is filled by this process's log. */
class DiagnosticsAccountRequests(private val host: BackendHostExample, private val out: (String) -> Unit) {
  private val clientModel = host.appSession.getProtocol()
  private var dialogAnswer = Messages.CANCEL

  init {
    // The folder comes from the setting, else a new temporary directory.
    val logFolder = Path.of(setting("rdserver.logPath") ?: Files.createTempDirectory("rdserver-logs").toString())
    // Writing the property back makes later reads of this setting see the chosen folder, even when
    // it came from the environment or a temporary directory.
    System.setProperty("rdserver.logPath", logFolder.toString())
    Logger.getLogger("").addHandler(FileHandler(logFolder.resolve("backend.log").toString()).apply { formatter = SimpleFormatter() })
    // Fails with a NullPointerException if no local app session is registered.
    ClientSessionsManager.getAppSession(ClientId.localId)!!.let { it.projectSessions += ClientProjectSession(it, host.project) }
    // Each host dialog prints its question and returns dialogAnswer, which logs-request sets
    // before asking.
    Messages.answerer = { title, message -> out("host asked '$title': $message; the host user answers ${if (dialogAnswer == Messages.OK) "OK" else "Cancel"}"); dialogAnswer }
    // Answers with an already completed task that carries the path of a freshly packed zip.
    clientModel.diagnosticsModel.collectLogs.set { _, _ -> com.jetbrains.rd.framework.impl.RdTask<String>().apply { set(packClientLogs().path) } }
    ClientAccountService.serve(clientModel.jbaInfoModel)
    BackendDiagnosticsHost.getInstance(host.appSession)
  }

  /** The thin client's own logs, packed as it does on request. */
  private fun packClientLogs(): File {
    val folder = Files.createTempDirectory("client-logs").toFile()
    File(folder, "client.log").writeText("thin client '${host.appSession.name}' log\n")
    // The zip holds the log folder under the entry prefix "client"; use closes the compressor.
    return File.createTempFile("client-logs", ".zip").also { zip -> Compressor.Zip(zip).use { it.addDirectory("client", folder) } }
  }

  /**
   * Entry names are joined with ", ".
   */
  private fun entries(file: File) = ZipFile(file).use { zip -> zip.entries().asSequence().joinToString { it.name } }

  val requests: Map<String, Request> = linkedMapOf(
    "collect-logs" to Request("collect-logs   the host packs the backend's and the clients' logs into one zip", onUiThread = false) {
      // Runs as the local client rather than as the thin client that handle set, and off the UI
      // thread, since it blocks until the zip is ready.
      val zip = runBlocking(ClientId.localId.asContextElement()) { collectLogsBackend(host.project, collectClientLogs = true) }
      "$zip: ${entries(zip)}"
    },
    "logs-request" to Request("logs-request ok|cancel   ask for the backend's logs as the client (the host user answers)", onUiThread = false) { a ->
      dialogAnswer = if (a[0] == "ok") Messages.OK else Messages.CANCEL
      val request = clientModel.diagnosticsModel.requestBackendLogs.start(host.lifetime, host.project.getRdProjectId())
      // A null result means the request was refused or failed.
      val data = request.result.get() ?: return@Request "refused or failed: no log file"
      Thread.sleep(500)
      // Looks in the temporary directory under "rdserver-client-" plus the client id, e.g.
      // rdserver-client-client-1, for a file whose name starts with the uuid; if the directory is
      // missing, Files.list throws and an error line is printed.
      val received = Files.list(Path.of(System.getProperty("java.io.tmpdir"), "rdserver-client-${host.appSession.clientId.value}"))
        .use { files -> files.filter { it.fileName.toString().startsWith(data.uuid.toString()) }.findFirst().orElse(null) }
      "client received ${data.name} (${data.uuid}) at $received: ${received?.let { entries(it.toFile()) }}"
    },
    "fingerprints" to Request("fingerprints   the host's fingerprints") {
      // Blocks without a timeout until the client answers.
      clientModel.diagnosticsModel.getFingerprints.start(host.lifetime, Unit).result.get().toString()
    },
    "account" to Request("account   the client's account data, id token and account service") {
      val account = BackendJbaInfoModelHost.getInstance(host.appSession)
      "user=${account.userData.value}, idToken=${account.idToken.value}, service=${runBlocking { account.getServiceConfiguration() }}"
    },
    "licenses" to Request("licenses PRODUCT   ask the client's account for licences") { a ->
      runBlocking { BackendJbaInfoModelHost.getInstance(host.appSession).getAvailableLicenses(a[0]) }.toString()
    },
    "login" to Request("login AUTO|BROWSER|TOKEN   ask the client's account to sign in") { a ->
      runBlocking { BackendJbaInfoModelHost.getInstance(host.appSession).performLogin(JBAccountInfoService.LoginMode.entries.firstOrNull { it.name == a[0].uppercase() } ?: throw IndexOutOfBoundsException()) }.toString()
    },
    "trial" to Request("trial PRODUCT   ask the client's account for a trial licence") { a ->
      runBlocking { BackendJbaInfoModelHost.getInstance(host.appSession).issueTrialLicense(a[0], emptyList()) }.toString()
    },
    "agreement" to Request("agreement PRODUCT DOCUMENT VERSION   record that the user accepted a document's version (VERSION: MAJOR.MINOR)") { a ->
      val version = a[2].split('.').let { Version(it[0].toInt(), it[1].toInt()) }
      // VERSION "2.1" gives Version(2, 1); "2" has no minor part, so it[1] throws and the usage
      // line is printed.
      runBlocking { BackendJbaInfoModelHost.getInstance(host.appSession).recordAgreementAcceptance(a[0], a[1], version) }.toString()
    },
  )
}
