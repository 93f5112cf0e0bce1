package com.jetbrains.rdserver.listener

/** Which port the listener binds. */
sealed class PortConfig

/** Exactly [port]. */
data class FixedPort(val port: Int) : PortConfig()

/** The first free port from [port] up. */
data class RangePort(val port: Int) : PortConfig()

val DefaultPorts: PortConfig = RangePort(5990)
