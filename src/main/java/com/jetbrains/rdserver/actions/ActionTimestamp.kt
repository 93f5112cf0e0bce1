package com.jetbrains.rdserver.actions

/** A client's action: what it runs, and when it started (milliseconds since the epoch). */
data class ActionTimestamp(val actionText: String, val startedAt: Long)
