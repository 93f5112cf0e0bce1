/*
 * Runs a backend host for one thin client and lets that client's requests be typed on standard
 * input, one request per line. Construction opens the project and sets up the connection manager,
 * the port listener, the port-forwarding manager and a browser message router. It then builds one
 * request table from its own entries and from the helper request classes, each of which is given
 * this host. The `init` block registers the client's app and project sessions. Kotlin runs
 * property initializers before `init`, so the helper classes are created before that registration.
 * `console` starts listening and passes each line to `handle`, which runs the request as the
 * client and turns a missing or malformed argument into the request's usage line.
 */
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.HostInfo
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.ide.model.RdCefFrame
import com.jetbrains.rd.ide.model.RdCefQuery
import com.jetbrains.rdserver.cef.BackendCefMessageRouter
import com.jetbrains.rdserver.cef.BackendDefaultCefResourceHandler
import com.jetbrains.rdserver.listener.ConnectionManager
import com.jetbrains.rdserver.listener.ConnectionRequest
import com.jetbrains.rdserver.listener.DefaultPorts
import com.jetbrains.rdserver.listener.PortListener
import com.jetbrains.rdserver.listener.RangePort
import com.jetbrains.rdserver.portForwarding.internal.BackendPortForwardingManager
import com.jetbrains.rdserver.sshAgentProxy.SshAgentForwarder
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefCallback
import org.cef.callback.CefQueryCallback
import org.cef.handler.CefMessageRouterHandler
import org.cef.misc.IntRef
import org.cef.misc.StringRef
import org.cef.network.CefRequest
import org.cef.network.CefResponse
import java.io.ByteArrayOutputStream
import java.io.BufferedReader
import java.io.PrintStream
import java.net.InetAddress
import java.nio.file.Path
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/** A setting: the system property [name], else the environment variable of the same name in upper case. */
fun setting(name: String): String? =
  System.getProperty(name) ?: System.getenv(name.uppercase().replace('.', '_'))

/**
 * Does the host IDE's part for the plug-in: opens a project, connects one thin client's sessions, creates the
 * plug-in's services for them, and then reads that client's requests, one a line, from standard input.
 */
class BackendHostExample(projectDir: Path, private val out: PrintStream = System.out) {
  val project = Project(projectDir)
  // Root lifetime: listening, coroutines from sendCefQuery, the helper classes' subscriptions and
  // nested lifetimes all hang off it, and console terminates it on exit.
  val lifetime = LifetimeDefinition()
  // The one controller client, with id "client-1"; handle runs every request under this id.
  val appSession = ClientAppSession(ClientId("client-1"), "Thin client", isController = true)
  val projectSession = ClientProjectSession(appSession, project)

  val portForwardingManager = BackendPortForwardingManager()

  // Connection requests waiting for allow or deny, keyed by the number printed with them; confirm
  // removes the entry, so each number can be answered only once.
  private val pendingConfirmations = ConcurrentHashMap<Int, Pair<ConnectionRequest, CompletableFuture<Boolean>>>()
  // incrementAndGet makes the first request number 1.
  private val confirmationNumbers = AtomicInteger()
  // The callback parks an uncompleted future under a fresh number and prints the prompt; only
  // confirm completes that future. The password and guest limit come from setting, e.g.
  // "rdserver.maxGuests" reads that system property, else the environment variable
  // RDSERVER_MAXGUESTS. Unset means Int.MAX_VALUE, and a non-numeric value throws during
  // construction.
  val connectionManager = ConnectionManager(HostInfo(InetAddress.getLoopbackAddress().hostName, project.name), { request ->
    val number = confirmationNumbers.incrementAndGet()
    CompletableFuture<Boolean>().also {
      pendingConfirmations[number] = request to it
      out.println("connection request $number from ${request.clientName} (session ${request.sessionId}): allow $number or deny $number")
    }
  }, setting("rdserver.password"), setting("rdserver.maxGuests")?.toInt() ?: Int.MAX_VALUE)
  // listen uses rdserver.port as a RangePort when set, else DefaultPorts, and auto-accepts only
  // when rdserver.autoAccept is "true" in any case, because a null String?.toBoolean() is false.
  val portListener = PortListener()

  /** Starts listening for thin clients; returns the address and port. */
  fun listen(): Pair<InetAddress, Int> = portListener.listen(
    lifetime, connectionManager,
    port = setting("rdserver.port")?.let { RangePort(it.toInt()) } ?: DefaultPorts,
    autoAcceptConnection = setting("rdserver.autoAccept").toBoolean(),
  )

  // Non-null exactly while forwarding runs, holding the lifetime and forwarder that stop needs to
  // end it.
  private var sshAgentForwarding: Pair<LifetimeDefinition, SshAgentForwarder>? = null

  /** Starts serving an agent socket for the client's agent (this process's SSH_AUTH_SOCK stands for it). */
  private fun startSshAgentForwarding(): String {
    // A second start reports the running socket instead of starting another forwarder.
    sshAgentForwarding?.let { return "already forwarding: SSH_AUTH_SOCK=${it.second.ipcKey}" }
    val clientAgent = System.getenv("SSH_AUTH_SOCK") ?: return "the client has no agent (SSH_AUTH_SOCK is not set)"
    // A nested lifetime lets stop end this forwarding alone; terminating the host lifetime ends it
    // too.
    val forwardingLifetime = lifetime.createNested()
    val forwarder = SshAgentForwarder(forwardingLifetime, ThinClientSshAgent(clientAgent), null)
    // start suspends, so runBlocking waits for it; if it throws, the state below is never set and
    // handle prints the error.
    runBlocking { forwarder.start() }
    sshAgentForwarding = forwardingLifetime to forwarder
    return "SSH_AUTH_SOCK=${forwarder.ipcKey}"
  }

  private fun stopSshAgentForwarding(): String {
    val (forwardingLifetime, forwarder) = sshAgentForwarding ?: return "not forwarding"
    // Cleared before terminating, so even if terminate or waitFor throws, a later start begins
    // afresh.
    sshAgentForwarding = null
    forwardingLifetime.terminate()
    forwarder.waitFor(2000)
    return "stopped forwarding ${forwarder.ipcKey}"
  }

  /** The client's browser, whose page queries the client forwards. */
  private val clientBrowser = object : CefBrowser {
    // The same object is passed to handleQuery and to cancelPending, so both requests name the
    // same browser.
    override fun getIdentifier(): Int = 1
  }
  // The cef-handler request adds or removes the echo handler on this router at run time.
  val cefRouter = BackendCefMessageRouter(null)
  // Query ids start at 1 and are shared by all queries.
  private val queryIds = AtomicInteger()

  /** A page handler of the host's: answers "echo TEXT" at once and keeps "wait ..." pending; leaves other queries. */
  private val echoHandler = object : CefMessageRouterHandler {
    // Returning true claims the query. "echo hi" is answered "hi" at once, while "wait" (also
    // "waiting…", since only the prefix is checked) is claimed without calling the callback, so it
    // stays pending.
    override fun onQuery(browser: CefBrowser, frame: CefFrame?, queryId: Long, request: String, persistent: Boolean,
                         callback: CefQueryCallback): Boolean = when {
      request.startsWith("echo ") -> true.also { callback.success(request.removePrefix("echo ")) }
      request.startsWith("wait") -> true
      else -> false
    }

    // Reached only for queries this handler kept pending, e.g. a "wait" query after cef-cancel.
    override fun onQueryCanceled(browser: CefBrowser, frame: CefFrame?, queryId: Long) {
      out.println("echo handler: query $queryId canceled")
    }
  }

  // The query is not persistent and comes from a frame named "main" at about:blank.
  private fun sendCefQuery(request: String): String {
    val query = RdCefQuery(queryIds.incrementAndGet().toLong(), request, false, RdCefFrame("main", "", "about:blank"))
    // Handled in a coroutine, so the request answers "sent" at once and the result line appears
    // later, possibly after the next prompt.
    lifetime.coroutineScope.launch { out.println("query ${query.queryId}: ${cefRouter.handleQuery(clientBrowser, query)}") }
    return "query ${query.queryId} sent"
  }

  /** Loads [url] as the browser loads a page resource through the handler, and shows what it answered. */
  private fun loadCefResource(url: String): String {
    // The callback does nothing; the handler's results are read straight from its return values
    // and out-parameters.
    val handler = BackendDefaultCefResourceHandler()
    val callback = object : CefCallback {
      override fun Continue() {}
      override fun cancel() {}
    }
    // A false return from processRequest means there is nothing to read, so the request stops
    // here.
    if (!handler.processRequest(CefRequest(url, "GET", emptyMap(), null), callback)) return "request for $url failed"
    val response = CefResponse()
    val length = IntRef()
    // Fills the response status and mime type and writes the length into the IntRef.
    handler.getResponseHeaders(response, length, StringRef())
    val body = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    val read = IntRef()
    // Reads in 8 KB chunks until readResponse returns false, keeping only the bytes each call
    // reports in read.
    while (handler.readResponse(buffer, buffer.size, read, callback)) body.write(buffer, 0, read.get())
    return "status ${response.status}, mime type ${response.mimeType}, length ${length.get()}\n${body.toString(Charsets.UTF_8)}"
  }

  private fun confirm(number: String, allowed: Boolean): String {
    // A non-numeric number throws NumberFormatException, which handle turns into the usage line.
    val (request, answer) = pendingConfirmations.remove(number.toInt()) ?: return "no pending request $number"
    // Completes the future handed to the connection manager, allowing or refusing that session.
    answer.complete(allowed)
    return "${if (allowed) "allowed" else "denied"} ${request.sessionId}"
  }

  // linkedMapOf keeps insertion order, which help follows; with +, a later map's entry replaces an
  // earlier one with the same name. A missing word makes a[0] throw IndexOutOfBoundsException,
  // shown as usage; the explicit throws for bad keywords reuse that path.
  private val requests: Map<String, Request> = linkedMapOf(
    "forward" to Request("forward PORT [LABEL...]   forward a backend port to every client") { a ->
      show(portForwardingManager.forwardPort(a[0].toInt(), a.drop(1).toSet()))
    },
    "forward-client" to Request("forward-client PORT CLIENT_PORT [LABEL...]   forward a backend port to this client") { a ->
      show(portForwardingManager.forwardPortToClient(a[0].toInt(), a[1].toInt(), a.drop(2).toSet()))
    },
    "reverse" to Request("reverse CLIENT_PORT BACKEND_PORT [LABEL...]   reach this client's port from the backend") { a ->
      show(portForwardingManager.reversePortFromClient(a[0].toInt(), a[1].toInt(), a.drop(2).toSet()))
    },
    "expose" to Request("expose PORT URL [LABEL...]   expose a backend port as a URL") { a ->
      show(portForwardingManager.exposeUrl(a[0].toInt(), a[1], a.drop(2).toSet()))
    },
    "ports" to Request("ports [LABEL]   list the forwarded ports (with LABEL only)") { a ->
      val ports = if (a.isEmpty()) portForwardingManager.getPorts() else portForwardingManager.getPorts(a[0])
      if (ports.isEmpty()) "no ports" else ports.joinToString("\n")
    },
    "remove" to Request("remove PORT   remove the ports whose target is PORT") { a ->
      val ports = portForwardingManager.getPorts().filter { it.targetPortNumber == a[0].toInt() }
      // toInt runs inside the filter, once per port, so with no ports "remove abc" answers "no
      // port abc" instead of a usage line.
      if (ports.isEmpty()) "no port ${a[0]}" else ports.joinToString("\n") { "removed=${portForwardingManager.removePort(it)} $it" }
    },
    "connections" to Request("connections   list the connection requests in play") {
      val acceptors = connectionManager.acceptors
      if (acceptors.isEmpty()) "no connections" else acceptors.joinToString("\n") { "${it.sessionId} from ${it.clientName}" }
    },
    "allow" to Request("allow N   let connection request N join") { a -> confirm(a[0], true) },
    "deny" to Request("deny N   turn connection request N away") { a -> confirm(a[0], false) },
    "ssh-agent" to Request("ssh-agent start|stop   serve an agent socket that hands requests to the client's agent") { a ->
      when (a[0]) {
        "start" -> startSshAgentForwarding()
        "stop" -> stopSshAgentForwarding()
        else -> throw IndexOutOfBoundsException()
      }
    },
    "cef-handler" to Request("cef-handler on|off   add or remove the host's echo page handler") { a ->
      if (a[0] == "on") "added=${cefRouter.addHandler(echoHandler, false)}" else "removed=${cefRouter.removeHandler(echoHandler)}"
    },
    "cef-query" to Request("cef-query TEXT   send a page query as the client's browser (echo TEXT, wait)") { a ->
      sendCefQuery(a.joinToString(" ").ifEmpty { throw IndexOutOfBoundsException() })
    },
    "cef-cancel" to Request("cef-cancel   cancel the browser's pending queries") {
      // The null second argument is passed through as given.
      cefRouter.cancelPending(clientBrowser, null)
      "canceled pending queries"
    },
    "cef-load" to Request("cef-load URL   load a page resource as the browser does") { a -> loadCefResource(a[0]) },
    "forwarding" to Request("forwarding on|off   switch port forwarding on or off") { a ->
      portForwardingManager.portForwardingEnabled.value = when (a[0]) { "on" -> true; "off" -> false; else -> throw IndexOutOfBoundsException() }
      "forwarding enabled=${portForwardingManager.isPortForwardingEnabled()}"
    },
  ) + ConverterRequests(this).requests + ConsoleBuildStatusRequests(this) { out.println(it) }.requests +
    DiagnosticsAccountRequests(this) { out.println(it) }.requests + ToolWindowRequests(this).requests +
    PopupRequests(this) { out.println(it) }.requests + LuxRequests(this) { out.println(it) }.requests +
    IntentionRequests(this) { out.println(it) }.requests + EditorRequests(this) { out.println(it) }.requests +
    ProjectViewRequests(this).requests

  // Runs after every property above, including requests.
  init {
    ClientSessionsManager.register(appSession)
    appSession.projectSessions += projectSession
    // Uses the same fallback as the session key that console prints.
    connectionManager.addSessionKey(setting("rdserver.sessionKey") ?: project.name)
    portForwardingManager.portForwardingEnabled.value = true
  }

  // For an error, the runtime class name of the error subtype is shown with its message.
  private fun show(result: PortForwardingResult): String = when (result) {
    is PortForwardingResult.Success -> "Success ${result.port}"
    is PortForwardingResult.Error -> "${result.javaClass.simpleName}: ${result.message}"
  }

  // help and quit come last; quit never reaches handle because console checks for it first.
  fun help(): String = (requests.values.map { it.usage } + "help   this list" + "quit   disconnect and stop").joinToString("\n")

  /** Runs one request line on the UI thread as the client, and returns what to print. */
  fun handle(line: String): String {
    // "  forward  8080 web " becomes [forward, 8080, web]; the filter removes the single empty
    // word that split leaves for a blank line.
    val words = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // An empty answer is not printed by console.
    if (words.isEmpty()) return ""
    if (words[0] == "help") return help()
    val request = requests[words[0]] ?: return "unknown request '${words[0]}' (help lists them)"
    // A captured var, so the closure can set the answer on the UI thread and this method can
    // return it.
    var answer = ""
    val run = {
      answer = try {
        // Inside withClientId the request runs as the thin client rather than as the host.
        ClientId.withClientId(appSession.clientId) { request.run(words.drop(1)) }
      }
      catch (e: IndexOutOfBoundsException) {
        "usage: ${request.usage}"
      }
      catch (e: NumberFormatException) {
        "usage: ${request.usage}"
      }
      catch (e: Exception) {
        "error: ${e.javaClass.simpleName}: ${e.message}"
      }
    }
    // invokeAndWait blocks until run finishes, so answer is set by the return; requests built with
    // onUiThread = false, such as collect-logs, run on the console thread.
    if (request.onUiThread) ApplicationManager.getApplication().invokeAndWait(run) else run()
    return answer
  }

  fun console(input: BufferedReader) {
    // Starts listening before the first prompt and fails before any prompt if the port cannot be
    // bound.
    val (address, port) = listen()
    out.println("Backend host on ${project.basePath}; client '${appSession.name}' connected.")
    out.println("Listening for thin clients on ${address.hostAddress}:$port (session key '${setting("rdserver.sessionKey") ?: project.name}'). Type help.")
    while (true) {
      out.print("> ")
      out.flush()
      // End of input ends the loop just as quit does.
      val line = input.readLine() ?: break
      if (line.trim() == "quit") break
      val answer = handle(line)
      if (answer.isNotEmpty()) out.println(answer)
    }
    // Terminating the root lifetime ends listening, SSH agent forwarding and the helpers' nested
    // lifetimes.
    lifetime.terminate()
  }
}

/** One console request: its usage line, and what it does with the words after its name. */
class Request(val usage: String, val onUiThread: Boolean = true, val run: (List<String>) -> String)

fun main(args: Array<String>) {
  /**
   * Uses the first argument as the project directory, or the current directory if there is none,
   * made absolute and normalized.
   */
  val host = BackendHostExample(Path.of(args.firstOrNull() ?: ".").toAbsolutePath().normalize())
  host.console(System.`in`.bufferedReader())
  /**
   * System.exit ends the process even if non-daemon threads are still running.
   */
  System.exit(0)
}
