/*
 * Converts a Swing JComboBox into a remote UI control and keeps the two in step. convert chooses
 * an editable or non-editable builder, then applies the enabled state, shared property tracking, a
 * validation state read from a named client property, and an optional empty border. Items are
 * drawn with the combo's own cell renderer and each rendered component is converted with
 * toBeModel. Selections made on the model side are written back into the Swing combo between the
 * beforeModelChange and afterModelChange hooks. For non-editable combos, a listener tied to the
 * lifetime copies Swing model changes into the values list, which must stay index-aligned with the
 * Swing model.
 */
package com.jetbrains.rdserver.ui.converters

import com.jetbrains.ide.model.uiautomation.BeComboBox
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeControlWithValidationOnProperty
import com.jetbrains.ide.model.uiautomation.BeEditorComboBox
import com.jetbrains.ide.model.uiautomation.BeEmptyBorder
import com.jetbrains.ide.model.uiautomation.ValidationResult
import com.jetbrains.ide.model.uiautomation.ValidationStates
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.ui.bedsl.dsl.combobox
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.ui.converters.utils.ComponentPropertiesTrackerUtil

import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.event.ListDataEvent
import javax.swing.event.ListDataListener

/**
 * Generic over the Swing item type T; instances hold no state, so all per-component state lives in
 * the returned control and in the listeners bound to the given lifetime.
 */
internal class JComboBoxConverter<T> : RdConverter<JComboBox<T>> {
    override fun convert(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): BeControl {
        // isEditable is read only once, so the kind of control built here stays fixed for the
        // whole lifetime even if the Swing combo later changes its editable flag.
        val property: BeControlWithValidationOnProperty = if (!component.isEditable) {
            getNonEditable(component, lifetime, trackOptions)
        }
        else {
            getEditable(component, lifetime, trackOptions)
        }

        // Enabled state is copied once at conversion time.
        property.enabled.set(component.isEnabled)

        ComponentPropertiesTrackerUtil.trackComponentDefaultProperties(component, trackOptions, property, lifetime)

        // The when has no else branch. A value equal to the first decoded string gives an error
        // state, one equal to the second gives a warning state, null clears the state to passed,
        // and any other value leaves the previous result unchanged.
        ComponentPropertiesTrackerUtil.trackComponentNamedProperty(component, decodeString(958514910 + 11960, 958514910 - 16248, 119542783275686L.toInt()), trackOptions, lifetime) {
            when {
                it == decodeString(-1025884890 - -27347, -1025884890 - -(-18744).toChar().code, 82586900275405L.toInt()) -> property.validationResult.set(ValidationResult(ValidationStates.validationError))
                it == decodeString(-1025884890 - -27344, -1025884890 - -30250, 82586900275405L.toInt()) -> property.validationResult.set(ValidationResult(ValidationStates.validationWarning))
                it == null -> property.validationResult.set(ValidationResult(ValidationStates.validationPassed))
            }
        }

        // The == true comparison means that a missing property or any non-Boolean value skips the
        // border. withBorder wraps the already configured property, so the trackers registered
        // above still act on the inner control.
        if (component.getClientProperty(decodeString(958514910 + 11955, -958514910 - 2654, 119542783275686L.toInt())) == true) {
            return property.withBorder(BeEmptyBorder())
        }
        return property
    }

    /**
     * Builds a combo whose text area is the converted Swing editor component, with the rendered
     * items listed below it.
     */
    private fun getEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeEditorComboBox {
        val items = convertEditableItems(component, trackOptions, lifetime)

        val editor = component.editor

        val editorComp = editor.editorComponent

        // The editor is converted with the caller's trackOptions, while the items are converted
        // with new options that keep only the session.
        val editorProperty = editorComp.toBeModel(trackOptions, lifetime)

        val combobox = BeEditorComboBox(editorProperty)
        combobox.values.addAll(items)
        combobox.validationStyle.set(ValidationStyle.Border)

        // Every selectedIndex change from the model side is written into the Swing combo between
        // the two optional hooks. This path does not check modelChangeTrack.
        combobox.selectedIndex.change.advise(lifetime) {
            trackOptions.beforeModelChange?.invoke()
            component.selectedIndex = it
            trackOptions.afterModelChange?.invoke()
        }

        return combobox
    }

    private fun getNonEditable(component: JComboBox<T>, lifetime: Lifetime, trackOptions: TrackOptions): BeComboBox {
        val converted = convertNonEditableItems(component, trackOptions, lifetime)

        // The initial selection falls back step by step. With three items and selectedIndex -1,
        // getOrNull returns null, so the first item is used. With an empty model, the renderer
        // draws a null value at index 0, and that component becomes the displayed selection.
        val selected = converted.getOrNull(component.selectedIndex)
            ?: converted.firstOrNull()
            ?: component.renderer
                .getListCellRendererComponent(JList(), null, 0, false, false)
                .toBeModel(trackOptions, lifetime)

        // The selection callback refers to combobox, which is assigned only after the builder
        // returns. The callback therefore must not fire during construction, or the lateinit
        // access throws.
        lateinit var combobox: BeComboBox
        combobox = combobox(
            lifetime,
            converted,
            selected,
            "",
            {
                // Model-side selections reach Swing only when modelChangeTrack is set; otherwise
                // the Swing combo keeps its own selection.
                if (trackOptions.modelChangeTrack) {
                    trackOptions.beforeModelChange?.invoke()
                    // The provided component takes the selection when it is a combo box.
                    val targetComboBox = trackOptions.modelChangeComponentProvider?.invoke() as? JComboBox<*> ?: component
                    // indexOf relies on values matching the Swing model position by position. If
                    // the control is not found, -1 is written, which clears the Swing selection.
                    targetComboBox.selectedIndex = combobox.values.indexOf(it)
                    trackOptions.afterModelChange?.invoke()
                }
            },
            { it })

        // bracketIfAlive attaches the listener only while the lifetime is alive and removes it
        // from the model when the lifetime ends, so the Swing model keeps no reference to a dead
        // control.
        if (trackOptions.componentChangeTrack) {
            val listener = NonEditableDataListener(combobox, this, component, trackOptions, lifetime)
            lifetime.bracketIfAlive({
                component.model.addListDataListener(listener)
            }) { component.model.removeListDataListener(listener) }
        }

        return combobox
    }

    /**
     * Walks the model from 0 to size - 1 and keeps the item order, so result index i corresponds
     * to model index i. An empty model gives an empty list.
     */
    private fun <R> convertItems(component: JComboBox<T>, itemConverter: (T, Int) -> R): List<R> = buildList {
        val size = component.model.size
        for (i in 0..<size) {
            val item = component.model.getElementAt(i)
            val converted = itemConverter.invoke(item, i)
            add(converted)
        }
    }

    /**
     * Each item is drawn as an unselected, unfocused cell in a throwaway JList. It is converted
     * right after the renderer call because a renderer may return the same component on every
     * call, and the next call would overwrite that component's state.
     */
    private fun convertEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> = convertItems(component) { item, i ->
        val itemComp = component.renderer.getListCellRendererComponent(
            JList(),
            item,
            i,
            false,
            false)
        // Items get a new TrackOptions built from the same session and false, rather than the
        // caller's trackOptions.
        itemComp.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
    }

    /**
     * Used both for the initial list and for full rebuilds in contentsChanged, so both paths
     * render items the same way.
     */
    private fun convertNonEditableItems(component: JComboBox<T>, trackOptions: TrackOptions, lifetime: Lifetime): List<BeControl> = convertItems(component) { item, i ->
        val itemComp = component.renderer.getListCellRendererComponent(
            JList(),
            item,
            i,
            false,
            false)
        itemComp.toBeModel(TrackOptions(trackOptions.session, false), lifetime)
    }

    /**
     * Replays Swing model events on combobox.values so that index i in values keeps matching model
     * index i. The selection callback above depends on that alignment.
     */
    private class NonEditableDataListener<T> internal constructor(
        private val combobox: BeComboBox,
        private val converter: JComboBoxConverter<T>,
        private val component: JComboBox<T>,
        private val trackOptions: TrackOptions,
        private val lifetime: Lifetime
    ) : ListDataListener {
        /**
         * index0 and index1 are inclusive bounds of the new rows. Each row is rendered and
         * converted like the initial items.
         */
        override fun intervalAdded(e: ListDataEvent) {
            var i = e.index0
            val end = e.index1

            while (i <= end) {
                val item = component.getItemAt(i)

                val itemComp = component.renderer.getListCellRendererComponent(
                    JList(),
                    item,
                    i,
                    false,
                    false)
                val converted = itemComp.toBeModel(TrackOptions(trackOptions.session, false), lifetime)

                // Inserting in ascending order at the Swing index rebuilds the same run. For an
                // event covering rows 2 to 4, the new controls land at positions 2, 3 and 4.
                combobox.values.add(i, converted)
                i++
            }
        }

        /**
         * Removes index1 - index0 + 1 entries.
         */
        override fun intervalRemoved(e: ListDataEvent) {
            var i = e.index0
            val end = e.index1

            while (i <= end) {
                // The code always removes at index0 because each removal shifts the following
                // entries down. For rows 2 to 4, it removes three times at position 2.
                combobox.values.removeAt(e.index0)
                i++
            }
        }

        /**
         * The event indices are ignored and the whole list is reconverted. A change to one row, or
         * the index -1 event that DefaultComboBoxModel sends when the selection changes, therefore
         * rebuilds every item control.
         */
        override fun contentsChanged(e: ListDataEvent) {
            val converted = converter.convertNonEditableItems(component, trackOptions, lifetime)
            combobox.values.clear()
            combobox.values.addAll(converted)
        }
    }

    companion object {
        /**
         * Holds the strings unpacked in init, indexed by the value that decodeString computes. An
         * entry may be null.
         */
        private val encodedStrings: Array<String?>
        /**
         * A per-index cache of finished strings. It is filled lazily by decodeString and never
         * cleared.
         */
        private val decodedStrings: Array<String?>

        // Unpacks the encoded string table; each segment is prefixed by its length.
        init {
            // The table has 11 slots, so unpacking more than 11 segments would overflow strings.
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var dataLength = data.length
            // Only the first segment of a pass has a fixed length, 9 here and 2 in the second
            // pass. Each later length is read from the character that follows the previous
            // segment.
            var segmentLength = 9
            var position = -1
            var key = 57
            var secondPart = false
            while (true) {
                if (data.isEmpty()) break
                // position starts one before the segment and is moved onto it here. After the
                // first segment, this same step skips the length character.
                position++
                val chars = data.substring(position, position + segmentLength).toCharArray()
                var j = 0
                do {
                    // Each character is XORed with key xor mask, where the mask repeats in a cycle
                    // of seven values chosen by j % 7.
                    val mask = when (j % 7) {
                        0 -> 45
                        1 -> 51
                        2 -> 50
                        3 -> 58
                        4 -> 80
                        5 -> 84
                        else -> 33
                    }
                    chars[j] = (chars[j].code xor (key xor mask)).toChar()
                    j++
                } while (j < chars.size)
                strings[count++] = String(chars).intern()
                position += segmentLength
                // If characters remain, the one at position is the length of the next segment.
                if (position < dataLength) {
                    segmentLength = data[position].code
                    continue
                }
                // secondPart limits the loop to two passes. The second pass starts from new data
                // with key 69, initial length 2 and position -1.
                if (secondPart) {
                    break
                }
                data = ""
                dataLength = data.length
                segmentLength = 2
                position = -1
                key = 69
                secondPart = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Decodes one entry of the string table and caches the result.
        private fun decodeString(id: Int, salt: Int, seed: Int): String {
            // Combines id, seed and a constant, then keeps the low 16 bits. The arrays have 11
            // entries, so callers must pass arguments whose index falls in 0..10, or the array
            // access throws.
            val index = (id xor seed xor 0x733) and 0xffff
            decodedStrings[index]?.let { return it }
            // A null table entry makes the method return the index padded to three digits, such as
            // "007" for index 7. That value is not cached.
            val chars = (encodedStrings[index] ?: return index.toString().padStart(3, '0')).toCharArray()
            // The shift comes from a lookup on the low byte of the first character, and every
            // value from 0 to 255 has an entry.
            val shift = when (chars[0].code and 0xff) {
                0 -> 195
                1 -> 50
                2 -> 240
                3 -> 41
                4 -> 254
                5 -> 166
                6 -> 99
                7 -> 140
                8 -> 66
                9 -> 143
                10 -> 145
                11 -> 57
                12 -> 176
                13 -> 190
                14 -> 84
                15 -> 162
                16 -> 151
                17 -> 75
                18 -> 93
                19 -> 159
                20 -> 178
                21 -> 59
                22 -> 123
                23 -> 221
                24 -> 89
                25 -> 200
                26 -> 121
                27 -> 189
                28 -> 161
                29 -> 40
                30 -> 243
                31 -> 220
                32 -> 38
                33 -> 199
                34 -> 175
                35 -> 138
                36 -> 171
                37 -> 191
                38 -> 238
                39 -> 73
                40 -> 249
                41 -> 228
                42 -> 182
                43 -> 223
                44 -> 226
                45 -> 39
                46 -> 163
                47 -> 35
                48 -> 206
                49 -> 94
                50 -> 17
                51 -> 127
                52 -> 187
                53 -> 106
                54 -> 204
                55 -> 3
                56 -> 42
                57 -> 168
                58 -> 158
                59 -> 12
                60 -> 32
                61 -> 230
                62 -> 155
                63 -> 183
                64 -> 82
                65 -> 49
                66 -> 81
                67 -> 36
                68 -> 116
                69 -> 218
                70 -> 18
                71 -> 115
                72 -> 79
                73 -> 247
                74 -> 132
                75 -> 122
                76 -> 76
                77 -> 194
                78 -> 87
                79 -> 147
                80 -> 48
                81 -> 31
                82 -> 139
                83 -> 70
                84 -> 19
                85 -> 60
                86 -> 222
                87 -> 180
                88 -> 2
                89 -> 109
                90 -> 129
                91 -> 255
                92 -> 217
                93 -> 11
                94 -> 14
                95 -> 25
                96 -> 157
                97 -> 173
                98 -> 213
                99 -> 232
                100 -> 251
                101 -> 134
                102 -> 13
                103 -> 74
                104 -> 1
                105 -> 47
                106 -> 112
                107 -> 179
                108 -> 153
                109 -> 211
                110 -> 215
                111 -> 188
                112 -> 231
                113 -> 22
                114 -> 172
                115 -> 152
                116 -> 142
                117 -> 26
                118 -> 137
                119 -> 245
                120 -> 193
                121 -> 64
                122 -> 37
                123 -> 101
                124 -> 149
                125 -> 7
                126 -> 103
                127 -> 28
                128 -> 83
                129 -> 105
                130 -> 92
                131 -> 209
                132 -> 248
                133 -> 80
                134 -> 46
                135 -> 148
                136 -> 198
                137 -> 216
                138 -> 77
                139 -> 96
                140 -> 236
                141 -> 244
                142 -> 133
                143 -> 237
                144 -> 235
                145 -> 253
                146 -> 51
                147 -> 100
                148 -> 113
                149 -> 197
                150 -> 107
                151 -> 210
                152 -> 146
                153 -> 43
                154 -> 207
                155 -> 71
                156 -> 203
                157 -> 45
                158 -> 225
                159 -> 44
                160 -> 69
                161 -> 118
                162 -> 27
                163 -> 54
                164 -> 53
                165 -> 24
                166 -> 131
                167 -> 184
                168 -> 174
                169 -> 8
                170 -> 29
                171 -> 108
                172 -> 246
                173 -> 154
                174 -> 177
                175 -> 23
                176 -> 192
                177 -> 229
                178 -> 241
                179 -> 252
                180 -> 0
                181 -> 78
                182 -> 181
                183 -> 170
                184 -> 10
                185 -> 68
                186 -> 6
                187 -> 4
                188 -> 9
                189 -> 242
                190 -> 21
                191 -> 201
                192 -> 56
                193 -> 208
                194 -> 125
                195 -> 120
                196 -> 169
                197 -> 186
                198 -> 214
                199 -> 34
                200 -> 85
                201 -> 212
                202 -> 160
                203 -> 16
                204 -> 72
                205 -> 128
                206 -> 150
                207 -> 102
                208 -> 55
                209 -> 30
                210 -> 15
                211 -> 126
                212 -> 5
                213 -> 196
                214 -> 91
                215 -> 90
                216 -> 119
                217 -> 86
                218 -> 130
                219 -> 98
                220 -> 156
                221 -> 144
                222 -> 52
                223 -> 205
                224 -> 33
                225 -> 124
                226 -> 185
                227 -> 63
                228 -> 224
                229 -> 135
                230 -> 20
                231 -> 164
                232 -> 250
                233 -> 62
                234 -> 111
                235 -> 88
                236 -> 95
                237 -> 97
                238 -> 227
                239 -> 219
                240 -> 167
                241 -> 110
                242 -> 114
                243 -> 104
                244 -> 165
                245 -> 61
                246 -> 239
                247 -> 58
                248 -> 136
                249 -> 65
                250 -> 117
                251 -> 67
                252 -> 234
                253 -> 233
                254 -> 141
                else -> 202
            }
            // seed is the low 32 bits of a Long literal. XOR with salt gives two starting keys:
            // bits 0-7 for even positions and bits 8-15 for odd positions.
            val mixed = salt xor seed
            // The subtraction wraps into 0..255. For a low byte of 16 and a shift of 50, 16 - 50 =
            // -34, and adding 256 gives 222.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // Each key is rotated right by 3 within 8 bits and then XORed with the
                    // character just produced. For example, 222 becomes (27 or 192) = 219 before
                    // that XOR. Every character therefore depends on all earlier characters at the
                    // same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                }
                else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            val decoded = String(chars).intern()
            // Caching by index means each table entry is decoded at most once per successful call.
            // Later calls return the interned string directly.
            decodedStrings[index] = decoded
            return decoded
        }
    }
}
