// Stand-in for the remote-dev platform's port-forwarding API (not available here): what a forwarded port is,
// how it is configured, and the results of forwarding one.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

enum class PortForwardingType { GLOBAL, PER_CLIENT, PER_CLIENT_REVERSED }

abstract class PortConfiguration {
  open class TcpForwarding(val type: PortForwardingType) : PortConfiguration()

  open class UrlExposure(val exposedUrl: String) : PortConfiguration()
}

enum class PortDirectionType { DIRECT, REVERSED }

class PortPresentation

interface ForwardedPort {
  val targetPortNumber: Int
  val counterpartPortNumber: Int?
  val configuration: PortConfiguration
}

interface PortForwardingManager {
  fun isPortForwardingEnabled(): Boolean
  fun removePort(port: ForwardedPort): Boolean
  fun getPorts(label: String): List<ForwardedPort>
  fun getPorts(): List<ForwardedPort>
  fun getPorts(hostPortNumber: Int): List<ForwardedPort>
}

sealed class PortForwardingResult {
  class Success(val port: ForwardedPort) : PortForwardingResult()

  abstract class Error(val message: String) : PortForwardingResult()

  class PortAlreadyForwarded(val portNumber: Int) : Error("Port $portNumber is already forwarded")

  class CyclicForwardingError(val portNumber: Int) : Error("Forwarding port $portNumber would make a cycle")

  class PortOutOfValidRange(val portNumber: Int, val range: IntRange) : Error("Port $portNumber is out of the valid range $range")
}

class PortAlreadyForwardedException(message: String, val port: ForwardedPort) : Exception(message)
