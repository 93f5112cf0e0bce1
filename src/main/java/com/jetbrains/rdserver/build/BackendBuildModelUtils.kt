/*
 * Converts IntelliJ build events into the protocol models sent to the client, and decodes a stored
 * log message used when a message event has no parent. `toProtocolModel` on `BuildEvent` is the
 * entry point. It dispatches on the event's runtime type and turns every object identifier into a
 * `Long` through `getIdFrom`. It then delegates the descriptor, result, message kind and
 * navigation target to the private converters below it. The two string arrays are filled when the
 * file is loaded, and `decryptString` reads them by slot index, caching each result in the slot of
 * the same number.
 */
package com.jetbrains.rdserver.build

import com.intellij.build.BuildDescriptor
import com.intellij.build.DefaultBuildDescriptor
import com.intellij.build.FileNavigatable
import com.intellij.build.events.BuildEvent
import com.intellij.build.events.EventResult
import com.intellij.build.events.FailureResult
import com.intellij.build.events.FinishBuildEvent
import com.intellij.build.events.FinishEvent
import com.intellij.build.events.MessageEvent
import com.intellij.build.events.OutputBuildEvent
import com.intellij.build.events.ProgressBuildEvent
import com.intellij.build.events.SkippedResult
import com.intellij.build.events.StartBuildEvent
import com.intellij.build.events.StartEvent
import com.intellij.build.events.SuccessResult
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.pom.Navigatable
import com.jetbrains.rd.ide.model.BuildDescriptorModel
import com.jetbrains.rd.ide.model.BuildEventModel
import com.jetbrains.rd.ide.model.BuildResultKindModel
import com.jetbrains.rd.ide.model.FilePositionModel
import com.jetbrains.rd.ide.model.FinishBuildEventModel
import com.jetbrains.rd.ide.model.FinishEventModel
import com.jetbrains.rd.ide.model.MessageEventKind
import com.jetbrains.rd.ide.model.MessageEventModel
import com.jetbrains.rd.ide.model.OutputBuildEventModel
import com.jetbrains.rd.ide.model.PlainBuildEventModel
import com.jetbrains.rd.ide.model.ProgressBuildEventModel
import com.jetbrains.rd.ide.model.StartBuildEventModel
import com.jetbrains.rd.ide.model.StartEventModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.platform.codeWithMe.ThreadSafeIdHolder

/**
 * Filled once during file initialization by `buildEncryptedStrings`. A slot left null makes
 * `decryptString` return the slot number instead of text.
 */
private val encryptedStrings: Array<String?> = buildEncryptedStrings()

/**
 * Runs parallel to `encryptedStrings` by index, and both have 18 slots. A non-null entry means
 * that slot has already been decoded, so it is never decoded twice.
 */
private val decryptedCache: Array<String?> = arrayOfNulls(18)

// Unpacks two blocks of length-prefixed chunks, each chunk xor-masked with the block's key.
private fun buildEncryptedStrings(): Array<String?> {
    // Slots are filled in the order chunks are read across both blocks, so a chunk's position in
    // its block decides which slot index callers must use.
    val out = arrayOfNulls<String>(18)
    var i = 0
    var storage = ""
    var key = 111
    var length = 6
    // Starting at -1 lets the increment at the top of the loop land on 0, so the first chunk of a
    // block has no length prefix and uses the preset `length`.
    var offset = -1
    var secondBlock = false
    while (true) {
        // If the current block string is empty, unpacking stops and returns the slots filled so
        // far, with the rest still null.
        if (storage.isEmpty()) return out
        offset++
        val bytes = storage.substring(offset, offset + length).toCharArray()
        var l = 0
        do {
            // The mask for position `l` is `key` xor one of seven fixed values chosen by `l % 7`.
            // The pattern therefore repeats every seven characters and restarts at index 0 for
            // each chunk.
            val accum = if (l % 7 == 0) 99 else if (l % 7 == 1) 24 else if (l % 7 == 2) 4 else if (l % 7 == 3) 122 else if (l % 7 == 4) 54 else if (l % 7 == 5) 20 else 34
            bytes[l] = (bytes[l].code xor (key xor accum)).toChar()
            l++
        } while (l < bytes.size)
        // `i` grows without a bound check, so the two blocks together must hold no more than 18
        // chunks or the write goes past the array.
        out[i++] = String(bytes).intern()
        offset += length
        // After a chunk, the character at the new offset is the next chunk's length. For example,
        // if a chunk ends at offset 7, `length` is read from `storage[7]`, then the increment at
        // the loop top moves to 8 and the chunk is `storage[8 until 8 + length]`.
        if (offset < storage.length) {
            length = storage[offset].code
        } else if (!secondBlock) {
            storage = ""
            length = 16
            offset = -1
            key = 103
            secondBlock = true
        } else {
            // Reaching the end of the second block ends unpacking. No third block is ever read.
            return out
        }
    }
}

/**
 * `buildId` and every event id are converted through the same id service, so the client can link
 * events to their build and to each other by numeric id. `consoleTextControlId` is used only by
 * the start-of-build model; all other branches ignore it.
 */
fun BuildEvent.toProtocolModel(
    project: Project,
    buildId: Any,
    consoleTextControlId: TextControlId? = null
): BuildEventModel {
    // Branch order matters because in the IntelliJ build API `StartBuildEvent` extends
    // `StartEvent` and `FinishBuildEvent` extends `FinishEvent`. Moving a generic branch above its
    // build-specific one would send build starts and finishes as plain start and finish events,
    // losing the descriptor or build result. Any event type not listed falls through to
    // `PlainBuildEventModel` with only the common fields.
    return when (this) {
        is StartBuildEvent -> StartBuildEventModel(
            buildDescriptor.toProtocolModel(project),
            consoleTextControlId,
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message
        )
        is StartEvent -> StartEventModel(
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message
        )
        is FinishBuildEvent -> FinishBuildEventModel(
            result.toProtocolModel(),
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message,
        )
        is FinishEvent -> FinishEventModel(
            result.toProtocolModel(),
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message,
        )
        is MessageEvent -> MessageEventModel(
            kind.toProtocolModel(),
            group,
            getNavigatable(project)?.toProtocolModel(),
            result.details,
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            project.getIdFrom(parentId.logIfNull(0)),
            eventTime,
            message,
        )
        is OutputBuildEvent -> OutputBuildEventModel(
            isStdOut,
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message,
        )
        is ProgressBuildEvent -> ProgressBuildEventModel(
            total,
            progress,
            unit,
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message
        )
        else -> PlainBuildEventModel(
            project.getIdFrom(buildId),
            project.getIdFrom(id),
            parentId?.let { project.getIdFrom(it) },
            eventTime,
            message
        )
    }
}

/**
 * Every id sent to the client, including the fallback parent 0 used for message events, passes
 * through `ThreadSafeIdHolder.getId` rather than being sent as the raw object.
 */
private fun Project.getIdFrom(value: Any): Long = service<ThreadSafeIdHolder>().getId(value)

/**
 * Only a `FileNavigatable` whose `fileDescriptor` is non-null yields a position, taking the file
 * path plus the descriptor's line and column as given. Any other navigatable, or a missing
 * descriptor, becomes null, and the message is then sent without a location.
 */
private fun Navigatable.toProtocolModel(): FilePositionModel? = when (val navigatable = this) {
    is FileNavigatable -> navigatable.fileDescriptor?.let { descriptor ->
        FilePositionModel(
            descriptor.file.path,
            descriptor.line,
            descriptor.column
        )
    }
    else -> null
}

/**
 * This `when` is an expression with no `else` branch over the enum. Adding a constant to
 * `MessageEvent.Kind` therefore stops this file from compiling until it is mapped here.
 */
private fun MessageEvent.Kind.toProtocolModel() = when (this) {
    MessageEvent.Kind.ERROR -> MessageEventKind.Error
    MessageEvent.Kind.WARNING -> MessageEventKind.Warning
    MessageEvent.Kind.INFO -> MessageEventKind.Info
    MessageEvent.Kind.STATISTICS -> MessageEventKind.Statistics
    MessageEvent.Kind.SIMPLE -> MessageEventKind.Simple
}

/**
 * The three known result types are tested by type. Any other `EventResult` implementation,
 * including a custom one, is reported as `Other` rather than failing.
 */
private fun EventResult.toProtocolModel() = when (this) {
    is SuccessResult -> BuildResultKindModel.Success
    is FailureResult -> BuildResultKindModel.Failure
    is SkippedResult -> BuildResultKindModel.Skipped
    else -> BuildResultKindModel.Other
}

/**
 * Only a `DefaultBuildDescriptor` carries the three tool-window and focus flags. For any other
 * descriptor type they are sent as null, leaving the client's own defaults in place.
 */
private fun BuildDescriptor.toProtocolModel(project: Project) = BuildDescriptorModel(
    project.getIdFrom(id),
    title,
    workingDir,
    startTime,
    (this as? DefaultBuildDescriptor)?.isActivateToolWindowWhenAdded,
    (this as? DefaultBuildDescriptor)?.isActivateToolWindowWhenFailed,
    (this as? DefaultBuildDescriptor)?.isAutoFocusContent
)

/**
 * Returns the receiver when it is non-null. Otherwise it logs an error under the `BuildHost`
 * logger with a decoded message and returns `default`, so a message event with no parent still
 * gets a parent id, built from 0.
 */
private fun <T : Any> T?.logIfNull(default: T): T = this ?: logger<BuildHost>().error(decryptString(753599591, 753609206, -753624816)).let { default }

// Decodes one stored string on first use and caches it.
private fun decryptString(aesKey: Int, width: Int, code: Int): String {
    // Xoring the first and third arguments with a fixed constant and keeping the low 16 bits
    // selects the slot. The result must fall in 0..17 to index the 18-slot arrays, so the three
    // arguments have to be passed together exactly as generated.
    val cacheKey = (aesKey xor code xor 0xffff9d66.toInt()) and 0xffff
    if (decryptedCache[cacheKey] != null) return decryptedCache[cacheKey]!!

    // A slot that was never filled is not decoded or cached. The slot number padded to three
    // digits is returned instead, for example slot 7 gives "007".
    val bytes = (encryptedStrings[cacheKey] ?: return cacheKey.toString().padStart(3, '0')).toCharArray()

    // The low byte of the first stored character selects a value from the fixed table below. Only
    // values 0 through 254 are listed, so 255 falls to the final branch.
    val e = bytes[0].code and 0xff
    val valid = if (e == 0) 97
                else if (e == 1) 63
                else if (e == 2) 49
                else if (e == 3) 164
                else if (e == 4) 78
                else if (e == 5) 66
                else if (e == 6) 108
                else if (e == 7) 183
                else if (e == 8) 246
                else if (e == 9) 181
                else if (e == 10) 1
                else if (e == 11) 149
                else if (e == 12) 150
                else if (e == 13) 46
                else if (e == 14) 188
                else if (e == 15) 252
                else if (e == 16) 154
                else if (e == 17) 50
                else if (e == 18) 30
                else if (e == 19) 209
                else if (e == 20) 247
                else if (e == 21) 152
                else if (e == 22) 166
                else if (e == 23) 89
                else if (e == 24) 123
                else if (e == 25) 230
                else if (e == 26) 196
                else if (e == 27) 20
                else if (e == 28) 45
                else if (e == 29) 100
                else if (e == 30) 200
                else if (e == 31) 144
                else if (e == 32) 139
                else if (e == 33) 129
                else if (e == 34) 98
                else if (e == 35) 223
                else if (e == 36) 155
                else if (e == 37) 250
                else if (e == 38) 42
                else if (e == 39) 227
                else if (e == 40) 83
                else if (e == 41) 241
                else if (e == 42) 110
                else if (e == 43) 10
                else if (e == 44) 47
                else if (e == 45) 24
                else if (e == 46) 216
                else if (e == 47) 244
                else if (e == 48) 105
                else if (e == 49) 103
                else if (e == 50) 208
                else if (e == 51) 82
                else if (e == 52) 9
                else if (e == 53) 137
                else if (e == 54) 231
                else if (e == 55) 127
                else if (e == 56) 178
                else if (e == 57) 64
                else if (e == 58) 122
                else if (e == 59) 94
                else if (e == 60) 71
                else if (e == 61) 233
                else if (e == 62) 113
                else if (e == 63) 73
                else if (e == 64) 14
                else if (e == 65) 207
                else if (e == 66) 235
                else if (e == 67) 67
                else if (e == 68) 111
                else if (e == 69) 85
                else if (e == 70) 135
                else if (e == 71) 187
                else if (e == 72) 88
                else if (e == 73) 38
                else if (e == 74) 236
                else if (e == 75) 60
                else if (e == 76) 133
                else if (e == 77) 210
                else if (e == 78) 190
                else if (e == 79) 109
                else if (e == 80) 224
                else if (e == 81) 199
                else if (e == 82) 31
                else if (e == 83) 180
                else if (e == 84) 37
                else if (e == 85) 32
                else if (e == 86) 15
                else if (e == 87) 22
                else if (e == 88) 191
                else if (e == 89) 130
                else if (e == 90) 228
                else if (e == 91) 18
                else if (e == 92) 19
                else if (e == 93) 43
                else if (e == 94) 212
                else if (e == 95) 62
                else if (e == 96) 57
                else if (e == 97) 163
                else if (e == 98) 26
                else if (e == 99) 151
                else if (e == 100) 23
                else if (e == 101) 102
                else if (e == 102) 255
                else if (e == 103) 148
                else if (e == 104) 118
                else if (e == 105) 96
                else if (e == 106) 192
                else if (e == 107) 221
                else if (e == 108) 146
                else if (e == 109) 120
                else if (e == 110) 5
                else if (e == 111) 204
                else if (e == 112) 222
                else if (e == 113) 93
                else if (e == 114) 162
                else if (e == 115) 248
                else if (e == 116) 80
                else if (e == 117) 156
                else if (e == 118) 69
                else if (e == 119) 72
                else if (e == 120) 128
                else if (e == 121) 229
                else if (e == 122) 40
                else if (e == 123) 81
                else if (e == 124) 253
                else if (e == 125) 245
                else if (e == 126) 158
                else if (e == 127) 140
                else if (e == 128) 169
                else if (e == 129) 172
                else if (e == 130) 184
                else if (e == 131) 3
                else if (e == 132) 2
                else if (e == 133) 153
                else if (e == 134) 21
                else if (e == 135) 138
                else if (e == 136) 7
                else if (e == 137) 6
                else if (e == 138) 124
                else if (e == 139) 213
                else if (e == 140) 35
                else if (e == 141) 76
                else if (e == 142) 185
                else if (e == 143) 112
                else if (e == 144) 119
                else if (e == 145) 249
                else if (e == 146) 145
                else if (e == 147) 48
                else if (e == 148) 36
                else if (e == 149) 141
                else if (e == 150) 8
                else if (e == 151) 90
                else if (e == 152) 237
                else if (e == 153) 168
                else if (e == 154) 173
                else if (e == 155) 86
                else if (e == 156) 55
                else if (e == 157) 79
                else if (e == 158) 117
                else if (e == 159) 226
                else if (e == 160) 161
                else if (e == 161) 74
                else if (e == 162) 34
                else if (e == 163) 254
                else if (e == 164) 41
                else if (e == 165) 75
                else if (e == 166) 219
                else if (e == 167) 92
                else if (e == 168) 232
                else if (e == 169) 68
                else if (e == 170) 201
                else if (e == 171) 17
                else if (e == 172) 4
                else if (e == 173) 176
                else if (e == 174) 197
                else if (e == 175) 159
                else if (e == 176) 217
                else if (e == 177) 143
                else if (e == 178) 13
                else if (e == 179) 77
                else if (e == 180) 157
                else if (e == 181) 194
                else if (e == 182) 240
                else if (e == 183) 131
                else if (e == 184) 193
                else if (e == 185) 114
                else if (e == 186) 87
                else if (e == 187) 39
                else if (e == 188) 189
                else if (e == 189) 186
                else if (e == 190) 238
                else if (e == 191) 215
                else if (e == 192) 170
                else if (e == 193) 171
                else if (e == 194) 65
                else if (e == 195) 27
                else if (e == 196) 136
                else if (e == 197) 16
                else if (e == 198) 167
                else if (e == 199) 218
                else if (e == 200) 29
                else if (e == 201) 211
                else if (e == 202) 59
                else if (e == 203) 44
                else if (e == 204) 106
                else if (e == 205) 54
                else if (e == 206) 251
                else if (e == 207) 70
                else if (e == 208) 116
                else if (e == 209) 182
                else if (e == 210) 58
                else if (e == 211) 205
                else if (e == 212) 239
                else if (e == 213) 243
                else if (e == 214) 126
                else if (e == 215) 61
                else if (e == 216) 104
                else if (e == 217) 147
                else if (e == 218) 160
                else if (e == 219) 202
                else if (e == 220) 91
                else if (e == 221) 195
                else if (e == 222) 107
                else if (e == 223) 220
                else if (e == 224) 206
                else if (e == 225) 51
                else if (e == 226) 165
                else if (e == 227) 142
                else if (e == 228) 56
                else if (e == 229) 99
                else if (e == 230) 33
                else if (e == 231) 203
                else if (e == 232) 225
                else if (e == 233) 95
                else if (e == 234) 12
                else if (e == 235) 115
                else if (e == 236) 25
                else if (e == 237) 53
                else if (e == 238) 101
                else if (e == 239) 175
                else if (e == 240) 198
                else if (e == 241) 121
                else if (e == 242) 28
                else if (e == 243) 242
                else if (e == 244) 174
                else if (e == 245) 134
                else if (e == 246) 234
                else if (e == 247) 125
                else if (e == 248) 0
                else if (e == 249) 11
                else if (e == 250) 179
                else if (e == 251) 177
                else if (e == 252) 52
                else if (e == 253) 132
                else if (e == 254) 214
                else 84

    // prepare cycle
    val y1 = width xor code
    // The starting state for even positions is the low byte of `width xor code` minus the table
    // value, wrapped into 0..255. For example, a low byte of 10 with a table value of 20 gives
    // -10, corrected to 246.
    var x = (y1 and 0xff) - valid
    if (x < 0) {
        x += 256
    }
    // The starting state for odd positions is built the same way from the second byte of `width
    // xor code`, so only the low 16 bits of that xor matter.
    var y = ((y1 and 0xffff) ushr 8) - valid
    if (y < 0) {
        y += 256
    }
    // perform cycle
    for (i in bytes.indices) {
        // Even and odd positions use separate running states. Because each state is updated from
        // the character just decoded, characters must be processed front to back and none can be
        // skipped.
        if (i % 2 == 0) {
            bytes[i] = (bytes[i].code xor x).toChar()
            // `(x ushr 3) or (x shl 5)` masked to 0xff rotates the byte right by three bits, for
            // example 1 becomes 32. Xoring in the decoded character's code then makes the next
            // even mask depend on all earlier even characters.
            x = (((x ushr 3) or (x shl 5)) xor bytes[i].code) and 0xff
        } else {
            bytes[i] = (bytes[i].code xor y).toChar()
            // This is the same rotate-and-mix step for odd positions, so the two halves of the
            // string evolve independently.
            y = (((y ushr 3) or (y shl 5)) xor bytes[i].code) and 0xff
        }
    }

    // The decoded string is interned and stored in its slot, so later calls with arguments mapping
    // to the same slot return it from the check at the top without decoding again.
    decryptedCache[cacheKey] = String(bytes).intern()
    return decryptedCache[cacheKey]!!
}
