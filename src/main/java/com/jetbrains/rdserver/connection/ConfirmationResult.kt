package com.jetbrains.rdserver.connection

/** The connection manager's answer to a session request. */
enum class ConfirmationResult { ACCEPTED, PASSWORD_REQUIRED, DECLINED, GUEST_LIMIT_REACHED }
