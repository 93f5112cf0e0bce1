// Stand-in for the remote-dev platform's session token source (not available here).
package com.jetbrains.rd.platform.codeWithMe.session

import com.jetbrains.codeWithMe.model.ConnectionToken

/** Gives the token that a connection with the given session id brings, when the host knows it in advance. */
fun interface SessionTokenProvider {
  fun tokenFor(sessionId: String): ConnectionToken?
}
