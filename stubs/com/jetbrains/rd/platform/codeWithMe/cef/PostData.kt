// Stand-in for the remote-dev platform's embedded-browser helpers (not available here).
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

fun CefPostData?.asByteArray(): ByteArray? = this?.bytes
