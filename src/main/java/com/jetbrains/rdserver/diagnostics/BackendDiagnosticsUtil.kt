/*
 * Gathers diagnostic logs on the backend and hands them to a client. collectLogsBackend can first
 * pull logs from the other remote sessions concurrently. It then creates a temporary zip named
 * from a mode-dependent prefix and a timestamp, and packs it on the IO dispatcher, under
 * background progress when a project is known. getLogsFromBackend asks non-owner sessions for
 * consent, builds the archive, and starts sending it through the session's transmission host,
 * deleting the temp file once sending ends. Every text literal comes from two private holders that
 * decode each entry on first use and cache it.
 */
package com.jetbrains.rdserver.diagnostics

import com.intellij.CommonBundle
import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.asContextElement
import com.intellij.ide.IdeBundle
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.application.writeIntentReadAction
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.currentSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.util.io.FileUtil
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.coroutines.mapConcurrent
import com.intellij.platform.util.progress.indeterminateStep
import com.intellij.platform.util.progress.reportProgress
import com.intellij.remoteDev.util.addAllFromZip
import com.intellij.util.application
import com.intellij.util.io.Compressor
import com.intellij.util.text.UniqueNameGenerator
import com.jetbrains.codeWithMe.model.FingerprintsData
import com.jetbrains.codeWithMe.model.LogFileData
import com.jetbrains.rd.ide.model.FileTransmissionRequest
import com.jetbrains.rd.ide.model.RdProjectId
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.LogTransmissionException
import com.jetbrains.rd.platform.codeWithMe.diagnostics.deleteTempDirectory
import com.jetbrains.rd.platform.codeWithMe.fingerprint.FingerprintJsonManager
import com.jetbrains.rd.platform.toProject
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Shared by every function here; it is keyed by BackendDiagnosticsHost.
 */
private val logger = logger<BackendDiagnosticsHost>()

// Splits a blob of length-prefixed chunks into strings: the first chunk's length is given,
// every following chunk is preceded by a char holding its length. Returns the next free slot.
private fun unpackStrings(blob: String, firstLength: Int, mask: Int, keys: IntArray, into: Array<String?>, startIndex: Int): Int {
  // Each unpacked chunk fills one slot of into, so a caller can chain the returned index into the
  // next call on the same array.
  var index = startIndex
  var length = firstLength
  var start = 0
  while (true) {
    if (blob.isEmpty()) return index
    val chars = blob.substring(start, start + length).toCharArray()
    for (j in chars.indices) {
      // Position j inside the chunk picks keys[j % 7], so the key cycles every seven chars; for
      // example, char 8 uses keys[1]. keys therefore needs at least seven entries.
      chars[j] = (chars[j].code xor (mask xor keys[j % 7])).toChar()
    }
    into[index++] = String(chars).intern()
    start += length
    if (start >= blob.length) {
      return index
    }
    // The length is the char's code itself, so a following chunk can be at most 65535 chars long.
    length = blob[start].code
    // Skips the length char, so the next substring starts at the chunk's first real char.
    start++
  }
}

// Decodes the entry selected by id and seed once and caches the result.
private fun decodeString(encoded: Array<String?>, cache: Array<String?>, shifts: IntArray, salt: Int,
                         id: Int, key: Int, seed: Int): String {
  // Only the low 16 bits of id xor seed xor salt are kept; for example, a combined value of
  // 0x12340005 selects slot 5. The slot must lie inside the array or indexing throws.
  val index = (id xor seed xor salt) and 0xFFFF
  cache[index]?.let { return it }
  // An empty slot yields its index as three zero-padded digits, for example 5 gives "005". That
  // result is not cached.
  val chars = (encoded[index] ?: return index.toString().padStart(3, '0')).toCharArray()
  // The first char's low byte picks one of 256 table entries, so the shift table must hold exactly
  // 256 values.
  val shift = shifts[chars[0].code and 0xFF]
  val mixed = key xor seed
  // The subtraction is wrapped back into 0..255; for example, low byte 10 with shift 20 gives -10,
  // then 246.
  var even = (mixed and 0xFF) - shift
  if (even < 0) {
    even += 256
  }
  // The odd-position key starts from the second byte of key xor seed, wrapped the same way as the
  // even key.
  var odd = ((mixed and 0xFFFF) ushr 8) - shift
  if (odd < 0) {
    odd += 256
  }
  // Even and odd positions keep separate running keys. After each char is decoded, its key is
  // rotated right by 3 within eight bits and xored with the decoded char, so each output char
  // depends on every earlier char of the same parity.
  for (j in chars.indices) {
    if (j % 2 == 0) {
      chars[j] = (chars[j].code xor even).toChar()
      even = (((even ushr 3) or (even shl 5)) xor chars[j].code) and 0xFF
    }
    else {
      chars[j] = (chars[j].code xor odd).toChar()
      odd = (((odd ushr 3) or (odd shl 5)) xor chars[j].code) and 0xFF
    }
  }
  // Interned and stored, so later calls for the same slot return this exact instance.
  val value = String(chars).intern()
  cache[index] = value
  return value
}

/**
 * Holds 24 slots with their own shift table and salt. The init block fills the slots once, when
 * the object is first touched.
 */
private object BackendDiagnosticsStrings {
  private val encoded = arrayOfNulls<String>(24)
  private val cache = arrayOfNulls<String>(24)
  private val shifts = intArrayOf(
    255, 176, 23, 74, 116, 71, 143, 188, 115, 127, 132, 175, 76, 1, 112, 65,
    245, 177, 59, 215, 38, 236, 223, 6, 241, 145, 5, 167, 224, 30, 106, 29,
    128, 193, 142, 21, 218, 58, 161, 41, 179, 57, 124, 104, 250, 247, 136, 118,
    82, 88, 173, 165, 182, 231, 227, 186, 102, 240, 169, 27, 226, 86, 108, 134,
    149, 221, 39, 93, 212, 157, 60, 200, 91, 146, 144, 197, 185, 129, 189, 190,
    195, 235, 12, 206, 105, 216, 171, 114, 44, 107, 81, 232, 133, 85, 201, 246,
    153, 52, 199, 40, 123, 238, 45, 20, 225, 210, 50, 159, 16, 158, 61, 51,
    148, 37, 170, 191, 80, 138, 101, 219, 109, 147, 33, 252, 48, 42, 207, 111,
    35, 194, 56, 150, 220, 198, 162, 13, 181, 160, 205, 113, 156, 249, 222, 3,
    131, 10, 18, 19, 2, 180, 125, 68, 94, 28, 14, 183, 251, 25, 166, 36,
    242, 237, 77, 34, 184, 253, 54, 78, 97, 152, 26, 248, 208, 130, 84, 64,
    92, 217, 202, 172, 203, 99, 230, 11, 174, 151, 214, 31, 62, 89, 141, 47,
    110, 17, 154, 187, 7, 55, 234, 98, 46, 90, 49, 70, 233, 178, 164, 121,
    254, 211, 100, 135, 239, 75, 15, 155, 196, 24, 126, 83, 122, 209, 192, 163,
    228, 32, 8, 72, 243, 22, 244, 213, 63, 119, 137, 79, 4, 95, 53, 87,
    66, 43, 103, 0, 67, 73, 229, 168, 140, 120, 204, 139, 117, 9, 69, 96
  )

  init {
    val keys = intArrayOf(5, 85, 29, 91, 64, 29, 59)
    // The second blob starts at the slot where the first one stopped, so both blobs fill one
    // shared array.
    val next = unpackStrings("", 34, 6, keys, encoded, 0)
    unpackStrings("", 32, 28, keys, encoded, next)
  }

  fun decode(id: Int, key: Int, seed: Int): String = decodeString(encoded, cache, shifts, -0x47f5, id, key, seed)
}

/**
 * Same scheme with four slots and a separate table and salt; in this file only askForLogCollection
 * uses it.
 */
private object LogCollectionDialogStrings {
  private val encoded = arrayOfNulls<String>(4)
  private val cache = arrayOfNulls<String>(4)
  private val shifts = intArrayOf(
    91, 37, 114, 227, 109, 145, 14, 146, 139, 36, 193, 165, 72, 96, 188, 38,
    27, 113, 47, 248, 128, 88, 201, 210, 108, 168, 29, 243, 111, 99, 97, 67,
    150, 211, 217, 73, 12, 207, 90, 6, 189, 94, 26, 209, 17, 215, 241, 39,
    190, 184, 218, 176, 33, 83, 233, 10, 149, 208, 253, 79, 43, 122, 53, 48,
    74, 192, 202, 82, 237, 178, 42, 245, 62, 127, 41, 24, 69, 115, 180, 224,
    32, 44, 112, 226, 196, 132, 45, 181, 87, 0, 56, 95, 229, 54, 4, 34,
    2, 222, 21, 125, 51, 35, 120, 147, 19, 58, 75, 93, 194, 25, 130, 191,
    186, 84, 214, 11, 5, 158, 16, 31, 1, 133, 80, 107, 182, 169, 77, 244,
    166, 49, 138, 185, 177, 136, 28, 119, 144, 131, 116, 7, 137, 159, 156, 153,
    15, 205, 197, 225, 22, 170, 81, 160, 204, 174, 235, 55, 230, 30, 151, 135,
    167, 65, 85, 61, 254, 157, 102, 86, 71, 219, 242, 223, 155, 117, 220, 203,
    66, 78, 221, 64, 213, 162, 103, 92, 148, 18, 199, 228, 171, 63, 173, 98,
    76, 175, 60, 143, 195, 164, 238, 3, 126, 40, 206, 161, 152, 110, 250, 216,
    200, 187, 123, 232, 121, 52, 50, 23, 198, 46, 251, 129, 231, 140, 13, 8,
    234, 105, 9, 163, 134, 142, 172, 246, 239, 124, 252, 89, 236, 101, 70, 100,
    106, 249, 68, 240, 141, 104, 154, 57, 183, 255, 247, 20, 179, 59, 118, 212
  )

  init {
    val keys = intArrayOf(56, 77, 23, 16, 107, 56, 20)
    val next = unpackStrings("", 47, 2, keys, encoded, 0)
    unpackStrings("", 24, 108, keys, encoded, next)
  }

  fun decode(id: Int, key: Int, seed: Int): String = decodeString(encoded, cache, shifts, -0x447e, id, key, seed)
}

suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File {
    // Only the low 32 bits of the long literal are kept; each function passes its own seed to
    // decode.
    val seed = 88415809276515L.toInt()
    // Each triple holds an archive file or null, a session name, and error text or null, in the
    // order archiveUserLogs destructures them.
    val availableClientLogs: List<Triple<File?, String, String?>> = if (collectClientLogs) {
        withProgress(project, IdeBundle.message(BackendDiagnosticsStrings.decode(387461736, 387463528, seed)), true) {
            collectClientLogs()
        }
    } else listOf()
    val zipPrefixString = if (UnattendedHostManager.getInstance().isUnattendedMode)
      BackendDiagnosticsStrings.decode(387461738, -387470508, seed)
    else BackendDiagnosticsStrings.decode(387461739, -387454566, seed)
    val reproIds = SimpleDateFormat(BackendDiagnosticsStrings.decode(387461740, 387455728, seed)).format(Date())

    // The third argument asks for the file to be deleted on JVM exit. Callers still own the file,
    // and getLogsFromBackend removes it itself.
    val file = FileUtil.createTempFile(
      "${zipPrefixString}${BackendDiagnosticsStrings.decode(387461741, -387449372, seed)}$reproIds",
      BackendDiagnosticsStrings.decode(387461742, -387476105, seed),
      true
    )

    // Packing cannot be cancelled and runs on the IO dispatcher, so zip writing does not occupy
    // the caller's dispatcher.
    withProgress(project, IdeBundle.message(BackendDiagnosticsStrings.decode(387461728, -387469634, seed)), false) {
        return@withProgress withContext(Dispatchers.IO) {
            packLogs(project, file, availableClientLogs)
        }
    }

    return file
}

/**
 * Without a project, no progress UI is shown and the action just runs in a child coroutine scope.
 */
private suspend fun <T> withProgress(project: Project?, title: String, cancellable: Boolean, action: suspend CoroutineScope.() -> T): T {
    return if (project != null) withBackgroundProgress(project, title, cancellable, action) else coroutineScope(action)
}

private suspend fun collectClientLogs(): List<Triple<File?, String, String?>> {
    val currentSession = application.currentSession
    // For a local session there is no client id to exclude, so the filter below compares against
    // null.
    val myClientId = currentSession.let { session ->
      if (session.isRemote) {
            session.clientId
        } else null
    }
    // Collects the remote sessions of every project the current session has open, leaving out the
    // requester. It maps them to app sessions and dedups, because one client can join several
    // projects.
    val allSessions = currentSession.projectSessions.flatMap { project ->
        ClientSessionsManager.getProjectSessions(project.project, ClientKind.REMOTE).filter { it.clientId != myClientId }
    }.map { it.appSession }.distinct()

    // The progress total equals the session count. mapConcurrent runs one collectSessionLogs call
    // per session at the same time.
    return reportProgress(allSessions.size) { reporter ->
        allSessions.mapConcurrent { session ->
            collectSessionLogs(reporter, session)
        }
    }.toList()
}

/**
 * Each session's entries go under a prefix made from its sanitized name, and the generator keeps
 * the prefixes distinct when two names clash.
 */
internal fun archiveUserLogs(userLogs: List<Triple<File?, String, String?>>, prefixGenerator: UniqueNameGenerator, compressor: Compressor.Zip) {
    val seed = 38064478208399L.toInt()
    userLogs.forEach { (file, sessionName, error) ->
      val prefix = prefixGenerator.generateUniqueName(FileUtil.sanitizeFileName(sessionName))
      if (file != null) {
            // Copies the received archive's entries under the prefix, then deletes the source. A
            // reported error is logged without stopping the remaining sessions.
            compressor.addAllFromZip(file.toPath(), prefix)
            file.toPath().deleteTempDirectory()
        }

        if (error != null) {
            logger.error("${BackendDiagnosticsStrings.decode(1816951178, 1816950124, seed)}$sessionName" +
                         "${BackendDiagnosticsStrings.decode(1816951179, -1816950362, seed)}$error")
        }
    }
}

/**
 * Reads the entries from the project fingerprint file path and keeps only each entry's fingerprint
 * value.
 */
fun getFingerprints(): FingerprintsData {
    val fingerprintJsonManager = FingerprintJsonManager()
    return FingerprintsData(
        fingerprintJsonManager
            .getFingerprints(
                fingerprintJsonManager.getProjectFingerprintFilePath(),
                true
            )
            .map { it.fingerprint }
    )
}

/**
 * Returns null when the user declines or any step fails. Otherwise it returns the name and UUID
 * under which the archive is being sent.
 */
suspend fun getLogsFromBackend(
  projectId: RdProjectId?,
  session: ClientAppSession
): LogFileData? {
  val seed = 107309162545374L.toInt()
  logger.info(BackendDiagnosticsStrings.decode(595359941, -595339775, seed))
  val clientDescription = session.name
  if (!askForLogCollection(projectId, session, clientDescription)) {
    return null
  }

  val logFile: File

  // Nothing has been created outside collectLogsBackend yet, so a failure here is only logged.
  try {
    val project = projectId?.toProject()
    logFile = collectLogsBackend(project, true)
  }
  catch (e: Throwable) {
    logger.warn(BackendDiagnosticsStrings.decode(595359942, 595352182, seed), e)
    return null
  }

  try {
    // The diagnostics host is reached on the EDT.
    val transmitService = withContext(Dispatchers.EDT) {
      BackendDiagnosticsHost.getInstance(session).transmissionHost()
    }
    val logName = BackendDiagnosticsStrings.decode(595359940, -595337752, seed)
    // A fresh random UUID tags this transfer, and the same name and UUID are returned so the
    // receiver can match the incoming file.
    val uuid = UUID.randomUUID()
    val transmissionRequest = FileTransmissionRequest(logName, uuid)

    // The function returns before the send finishes. The temp file is deleted when the future
    // completes, whether it succeeds or fails.
    transmitService.sendFileAsync(logFile, transmissionRequest).handleAsync { _, _ ->
      logFile.toPath().deleteTempDirectory()
    }

    return LogFileData(transmissionRequest.name, transmissionRequest.uuid)
  }
  catch (e: Throwable) {
    // Sending never started, so the archive is deleted right away.
    logFile.toPath().deleteTempDirectory()
    logger.warn(BackendDiagnosticsStrings.decode(595359942, 595352182, seed), e)
    return null
  }
}

/**
 * The owner session skips the dialog. Every other session gets an OK/Cancel warning on the EDT
 * under the local client id, showing the client description and the log path. The result is true
 * only for OK.
 */
private suspend fun askForLogCollection(projectId: RdProjectId?, clientAppSession: ClientAppSession, clientDescription: String): Boolean =
    (clientAppSession.isOwner) || withContext(Dispatchers.EDT + ClientId.localId.asContextElement()) {
        writeIntentReadAction {
            val seed = 12482565835820L.toInt()
            val project = projectId?.toProject()
            Messages.showOkCancelDialog(
                project,
                SplitBackendBundle.message(
                  LogCollectionDialogStrings.decode(-1390889041, -1390900530, seed),
                  clientDescription,
                    PathManager.getLogPath()
                ),
                PlatformSplitBundle.message(LogCollectionDialogStrings.decode(-1390889044, 1390896214, seed)),
                SplitBackendBundle.message(LogCollectionDialogStrings.decode(-1390889043, -1390873833, seed)),
                CommonBundle.getCancelButtonText(),
                Messages.getWarningIcon()
            ) == Messages.OK
        }
    }

/**
 * Throws LogTransmissionException when the client's diagnostics host returns no log request.
 * Otherwise the transfer runs inside an indeterminate progress step, and its file is returned.
 */
internal suspend fun getLogsFromClient(session: ClientAppSession): File {
    val seed = 128353927250061L.toInt()
    val diagnosticsHost = BackendDiagnosticsHost.getInstance(session)
    val clientDescription = session.name
    val request = diagnosticsHost.getLog()
      ?: throw LogTransmissionException(BackendDiagnosticsStrings.decode(1170405523, -1170381756, seed))
    return indeterminateStep(IdeBundle.message(BackendDiagnosticsStrings.decode(1170405520, 1170391585, seed))) {
        request.transmitClientLog(clientDescription, session)
    }
}
