package com.jetbrains.rdserver.portForwarding.internal.configuration

/** What a client asked for its side of a per-client port: the port number it prefers to listen on or connect to. */
class PerClientPortAttributes(val preferredPortNumber: Int)
