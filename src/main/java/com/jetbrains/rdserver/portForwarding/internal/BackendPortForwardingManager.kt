package com.jetbrains.rdserver.portForwarding.internal

import com.intellij.util.concurrency.annotations.RequiresEdt
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortConfiguration
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingResult
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortForwardingType
import com.jetbrains.rd.platform.codeWithMe.portForwarding.PortPresentation
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientPortAttributes
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpForwardingConfigurationImpl
import com.jetbrains.rdserver.portForwarding.internal.configuration.PerClientTcpReversedForwardingConfigurationImpl

/** The backend's port-forwarding service: one way in for each kind of port it keeps. */
class BackendPortForwardingManager : PortForwardingManagerImpl() {
  /** Forwards a backend port to every client. */
  @RequiresEdt
  fun forwardPort(portNumber: Int, labels: Set<String>, presentation: PortPresentation = PortPresentation()): PortForwardingResult =
    tryCreatePort(portNumber, labels, PortConfiguration.TcpForwarding(PortForwardingType.GLOBAL), presentation)

  /** Forwards a backend port to one client, which serves it on [clientPortNumber]. */
  @RequiresEdt
  fun forwardPortToClient(portNumber: Int, clientPortNumber: Int, labels: Set<String>,
                          presentation: PortPresentation = PortPresentation()): PortForwardingResult =
    tryCreatePort(portNumber, labels, PerClientTcpForwardingConfigurationImpl(PerClientPortAttributes(clientPortNumber)), presentation)

  /** Makes a client's port [clientPortNumber] reachable on the backend's [backendPortNumber]. */
  @RequiresEdt
  fun reversePortFromClient(clientPortNumber: Int, backendPortNumber: Int, labels: Set<String>,
                            presentation: PortPresentation = PortPresentation()): PortForwardingResult =
    tryCreatePort(clientPortNumber, labels, PerClientTcpReversedForwardingConfigurationImpl(PerClientPortAttributes(backendPortNumber)), presentation)

  /** Exposes a backend port to clients as [url]. */
  @RequiresEdt
  fun exposeUrl(portNumber: Int, url: String, labels: Set<String>, presentation: PortPresentation = PortPresentation()): PortForwardingResult =
    tryCreatePort(portNumber, labels, PortConfiguration.UrlExposure(url), presentation)
}
