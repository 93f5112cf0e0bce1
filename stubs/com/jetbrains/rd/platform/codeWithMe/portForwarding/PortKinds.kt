// Stand-in for the remote-dev platform's port-kind checks (not available here), in the three forms its callers use.
package com.jetbrains.rd.platform.codeWithMe.portForwarding

private fun PortConfiguration.isTcp(type: PortForwardingType) = this is PortConfiguration.TcpForwarding && this.type == type

fun isGlobalForwardedPort(configuration: PortConfiguration): Boolean = configuration.isTcp(PortForwardingType.GLOBAL)

fun isPerClientReversedForwardedPort(configuration: PortConfiguration): Boolean = configuration.isTcp(PortForwardingType.PER_CLIENT_REVERSED)

fun isExposedPort(configuration: PortConfiguration): Boolean = configuration is PortConfiguration.UrlExposure

@JvmName("isGlobalForwardedPortFun")
fun PortConfiguration.isGlobalForwardedPort(): Boolean = isGlobalForwardedPort(this)

@JvmName("isPerClientDirectForwardedPortFun")
fun PortConfiguration.isPerClientDirectForwardedPort(): Boolean = isTcp(PortForwardingType.PER_CLIENT)

@JvmName("isPerClientReversedForwardedPortFun")
fun PortConfiguration.isPerClientReversedForwardedPort(): Boolean = isPerClientReversedForwardedPort(this)

val PortConfiguration.isGlobalForwardedPort: Boolean
  @JvmName("isGlobalForwardedPortProperty") get() = isGlobalForwardedPort()

val PortConfiguration.isPerClientDirectForwardedPort: Boolean
  @JvmName("isPerClientDirectForwardedPortProperty") get() = isPerClientDirectForwardedPort()

val PortConfiguration.isPerClientReversedForwardedPort: Boolean
  @JvmName("isPerClientReversedForwardedPortProperty") get() = isPerClientReversedForwardedPort()

val PortConfiguration.isExposedPort: Boolean
  @JvmName("isExposedPortProperty") get() = isExposedPort(this)
