package com.jetbrains.rdserver.listener

/** Which port the listener binds. */
sealed class PortConfig

/** The first free port from [port] up. */
data class FixedPort(val port: Int) : PortConfig()

/** Exactly [port]. */
data class RangePort(val port: Int) : PortConfig()

val DefaultPorts: PortConfig = FixedPort(5990)
