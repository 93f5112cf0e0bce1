// Stand-in for the remote-dev platform's host fingerprints (the platform is not available here): a JSON list of
// strings in a file, the setting `rdserver.fingerprints` (else `rdserver-fingerprints.json` in the temp folder).
package com.jetbrains.rd.platform.codeWithMe.fingerprint

import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class FingerprintJsonManager {
  class Fingerprint(val fingerprint: String)

  fun getProjectFingerprintFilePath(): Path =
    Path.of(System.getProperty("rdserver.fingerprints") ?: Path.of(System.getProperty("java.io.tmpdir"), "rdserver-fingerprints.json").toString())

  /** The fingerprints kept in [path]; when there are none and [createIfMissing], one new fingerprint is kept there first. */
  fun getFingerprints(path: Path, createIfMissing: Boolean): List<Fingerprint> {
    val kept = if (Files.exists(path)) Regex("\"([^\"]*)\"").findAll(Files.readString(path)).map { it.groupValues[1] }.toList() else emptyList()
    if (kept.isNotEmpty() || !createIfMissing) return kept.map(::Fingerprint)
    val created = UUID.randomUUID().toString()
    Files.writeString(path, "[\"$created\"]")
    return listOf(Fingerprint(created))
  }
}
