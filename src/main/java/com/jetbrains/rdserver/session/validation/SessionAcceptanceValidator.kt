package com.jetbrains.rdserver.session.validation

import com.jetbrains.rd.platform.codeWithMe.session.connection.handshake.SessionValidator

/** Accepts every session when [acceptAny], otherwise the sessions that [accepted] approves. */
class SessionAcceptanceValidator(private val acceptAny: Boolean, private val accepted: (String) -> Boolean) : SessionValidator {
  override fun isSessionAccepted(sessionKey: String): Boolean = acceptAny || accepted(sessionKey)
}
