package com.jetbrains.rdserver.listener

/** A client's request to join: the id of its connection and the name it is shown by. */
data class ConnectionRequest(val sessionId: String, val clientName: String)
