// Stand-in for the generated SSH-agent forwarding models (not available here).
package com.jetbrains.codeWithMe.model

/** Who asked the backend's agent socket: the user that the OS reports for the peer, when it does. */
data class RequesterProcessInfo(val userName: String?)

class RequestIdentitiesArg(val requesterProcessInfo: RequesterProcessInfo?)

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: UInt, val requesterProcessInfo: RequesterProcessInfo?)

/** One key of the client's agent: its public key blob and its comment. */
data class SshKeyIdentity(val keyBlob: ByteArray, val comment: ByteArray)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

object FailureSignRequestResult : SignRequestResult()
