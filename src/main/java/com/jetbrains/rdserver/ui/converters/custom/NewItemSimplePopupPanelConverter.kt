/*
 * Turns a simple new-item popup panel into a remote UI control made of a text box and, where there
 * is a choice, a list. convert walks the Swing tree depth-first and converts every component with
 * toBeModel. It then picks the first text box and the first tree grid it finds and joins them in a
 * vertical grid. Enter in the text box and a double click on the list both run the panel's
 * applyAction, and the arrow keys move the list selection from the text box. When no usable
 * control is found, a label built from a bundle message is returned, with its key resolved through
 * the companion object's decodeString cache.
 */
package com.jetbrains.rdserver.ui.converters.custom

import com.intellij.ide.ui.newItemPopup.NewItemSimplePopupPanel
import com.intellij.openapi.actionSystem.CommonShortcuts
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeScrollSettings
import com.jetbrains.ide.model.uiautomation.BeTextBox
import com.jetbrains.ide.model.uiautomation.BeTreeGrid
import com.jetbrains.ide.model.uiautomation.BeTreeGridLine
import com.jetbrains.ide.model.uiautomation.ValidationStyle
import com.jetbrains.rd.platform.util.TreeTraverse
import com.jetbrains.rd.ui.bedsl.dsl.VerticalGridBuilder
import com.jetbrains.rd.ui.bedsl.dsl.label
import com.jetbrains.rd.ui.bedsl.dsl.verticalGrid
import com.jetbrains.rd.ui.bedsl.extensions.descendantsOfType
import com.jetbrains.rd.ui.bedsl.extensions.descendants
import com.jetbrains.rd.ui.bedsl.withCustomShortcut
import com.jetbrains.rd.ui.bedsl.withDoubleClick
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.SplitBackendBundle
import com.jetbrains.rdserver.ui.converters.RdConverter
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel

import javax.swing.JComponent

class NewItemSimplePopupPanelConverter : RdConverter<NewItemSimplePopupPanel> {
    override fun convert(
        component: NewItemSimplePopupPanel,
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ): BeControl {
        // Each visited component contributes its converted model plus all of that model's
        // descendants, so nested text boxes and grids can be found in one flat list.
        val descendants = TreeTraverse.descendantsDfs(component, ::childComponents).map { currentComponent ->
            currentComponent.toBeDescendants(trackOptions, lifetime)
        }.flatten().toList()
        // Only the first text box in depth-first order is used; any later ones stay out of the
        // result.
        val beTextBox = descendants.filterIsInstance(BeTextBox::class.java).firstOrNull()
        beTextBox?.validationStyle?.set(ValidationStyle.InnerBorder)
        val beTreeGrid = descendants.filterIsInstance(BeTreeGrid::class.java).firstOrNull()
        val textBoxBehaviorWrapper = when {
            // The third argument to withCustomShortcut is passed as true for every shortcut here,
            // and the handler calls applyAction with a null argument.
            beTextBox != null -> beTextBox.withCustomShortcut(lifetime, CommonShortcuts.ENTER, true) {
                component.applyAction.consume(null)
            }
            else -> null
        }

        // A grid with no rows or a single row offers nothing to choose from, so only the text box
        // wrapper is used, and that may be null. The grid alone is used only when there is no text
        // box.
        val control = when {
            beTreeGrid == null -> textBoxBehaviorWrapper
            beTreeGrid.fakeRoot.children.isEmpty() -> textBoxBehaviorWrapper
            beTreeGrid.fakeRoot.children.size == 1 -> textBoxBehaviorWrapper
            textBoxBehaviorWrapper == null -> beTreeGrid
            else -> {
                // The list keeps the selected line in view while the arrow keys move the selection
                // from the text box.
                beTreeGrid.configuration.autoScroll.set(BeScrollSettings.AUTOSCROLL_TO_SELECTION)
                // The line list is taken once here, so the arrow handlers work on the lines that
                // exist at conversion time.
                val lines = beTreeGrid.descendantsOfType(BeTreeGridLine::class.java).toList()
                val textBoxWithArrows = textBoxBehaviorWrapper
                    .withCustomShortcut(lifetime, CommonShortcuts.getMoveUp(), true) {
                        // If no line is selected, indexOfFirst gives -1, takeIf turns it into
                        // null, and the key press changes nothing.
                        val selectedIndex = lines.indexOfFirst { line ->
                            line.isSelected.value
                        }.takeIf { index -> index >= 0 }

                        if (selectedIndex != null) {
                            lines[selectedIndex].isSelected.value = false
                            lines[
                                when (selectedIndex) {
                                    0 -> lines.size - 1
                                    else -> selectedIndex - 1
                                }
                            ].isSelected.value = true
                        }
                    }
                    .withCustomShortcut(lifetime, CommonShortcuts.getMoveDown(), true) {
                        val selectedIndex = lines.indexOfFirst { line ->
                            line.isSelected.value
                        }.takeIf { index -> index >= 0 }

                        if (selectedIndex != null) {
                            lines[selectedIndex].isSelected.value = false
                            lines[
                                when (selectedIndex) {
                                    lines.size - 1 -> 0
                                    else -> selectedIndex + 1
                                }
                            ].isSelected.value = true
                        }
                    }

                // A double click on the list applies the popup just like Enter in the text box.
                val listBehaviorWrapper = beTreeGrid.withDoubleClick(lifetime) {
                    component.applyAction.consume(null)
                }
                verticalGrid {
                    buildRows(textBoxWithArrows, listBehaviorWrapper)
                }
            }
        }

        // The fallback label is shown only when neither a text box nor a grid was found.
        return control ?: label(
            SplitBackendBundle.message(
                decodeString(-1259320560 - 10561, -1259320560 - 16458, 125815512635044L.toInt())
            )
        )
    }

    /**
     * Children that are not JComponent instances are dropped, so the traversal never goes into
     * them.
     */
    private fun childComponents(component: JComponent): Sequence<JComponent> {
        return component.components
            .mapNotNull { item ->
                item as? JComponent
            }.asSequence()
    }

    /**
     * Returns the converted model together with its descendants, as flattened by the traversal in
     * convert.
     */
    private fun JComponent.toBeDescendants(
        trackOptions: TrackOptions,
        lifetime: Lifetime
    ) = toBeModel(trackOptions, lifetime).descendants()

    /**
     * The text box goes in the first row and the list in the second.
     */
    private fun VerticalGridBuilder.buildRows(
        textBoxBehaviorWrapper: BeControl,
        listBehaviorWrapper: BeControl
    ) {
        row { textBoxBehaviorWrapper }
        row { listBehaviorWrapper }
    }

    companion object {
        /**
         * These seven values are cycled by character position within a chunk and combined with the
         * block key when the stored strings are unpacked.
         */
        private val chunkMasks = intArrayOf(7, 8, 95, 82, 68, 4, 24)

        /**
         * Indexed by the low byte of an encoded string's first character, this gives the offset
         * subtracted from both starting keys in decodeString.
         */
        private val substitutionTable = intArrayOf(
            240, 20, 177, 91, 237, 144, 209, 78, 173, 35,
            208, 148, 117, 194, 114, 82, 102, 25, 51, 106,
            218, 127, 13, 230, 172, 135, 19, 175, 142, 63,
            169, 186, 12, 150, 120, 217, 68, 128, 38, 185,
            242, 222, 24, 141, 58, 69, 60, 152, 161, 166,
            207, 220, 26, 233, 165, 133, 122, 22, 80, 8,
            124, 84, 59, 167, 31, 126, 92, 88, 30, 159,
            168, 87, 101, 164, 213, 1, 33, 189, 244, 89,
            81, 224, 232, 131, 139, 255, 99, 140, 97, 195,
            136, 197, 193, 145, 118, 49, 123, 55, 235, 199,
            200, 205, 214, 41, 113, 48, 223, 66, 129, 57,
            93, 241, 156, 4, 204, 64, 155, 146, 40, 53,
            112, 219, 29, 0, 176, 154, 228, 46, 243, 62,
            47, 44, 226, 14, 107, 247, 65, 116, 250, 234,
            75, 115, 225, 160, 212, 157, 50, 149, 170, 198,
            196, 96, 132, 184, 180, 147, 95, 45, 210, 72,
            231, 103, 119, 249, 36, 110, 3, 5, 192, 121,
            85, 190, 254, 253, 39, 52, 188, 109, 134, 18,
            71, 178, 34, 32, 181, 151, 56, 227, 74, 248,
            158, 203, 86, 182, 79, 94, 2, 143, 67, 246,
            163, 6, 137, 23, 215, 171, 125, 211, 216, 236,
            83, 76, 21, 7, 28, 201, 37, 77, 179, 11,
            100, 111, 104, 15, 138, 108, 90, 183, 187, 245,
            27, 70, 221, 61, 238, 73, 16, 9, 17, 202,
            191, 54, 174, 10, 162, 229, 252, 239, 105, 206,
            130, 43, 98, 42, 251, 153
        )

        /**
         * Holds up to 11 encoded strings filled in by init, addressed by the slot that
         * decodeString computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of resolved strings with the same slots as encodedStrings, so each slot is decoded
         * at most once.
         */
        private val decodedStrings: Array<String?>

        /**
         * Reads the data in length-prefixed chunks. The first chunk length is fixed, and after
         * each chunk the next character gives the length of the following chunk. Each character is
         * XORed with the block key and the mask for its position modulo 7.
         */
        init {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var data = ""
            var dataLength = data.length
            var chunkLength = 9
            var position = -1
            var xorKey = 34
            var secondBlock = false
            while (true) {
                if (data.isEmpty()) break
                position++
                val chars = data.substring(position, position + chunkLength).toCharArray()
                for (k in chars.indices) {
                    chars[k] = (chars[k].code xor (xorKey xor chunkMasks[k % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += chunkLength
                if (position < dataLength) {
                    // each chunk is prefixed by its length
                    chunkLength = data[position].code
                    continue
                }
                // After the first block runs out, a second block is read with its own key and a
                // first chunk length of 2; when that one ends, the loop stops.
                if (secondBlock) {
                    break
                }
                // the second block uses its own key
                data = ""
                dataLength = data.length
                chunkLength = 2
                position = -1
                xorKey = 124
                secondBlock = true
            }
            encodedStrings = strings
            decodedStrings = arrayOfNulls(11)
        }

        // Resolves an encoded string constant and caches the result.
        private fun decodeString(index: Int, seed: Int, key: Int): String {
            // The slot comes from XORing index, key and a fixed constant, masked to 16 bits.
            val slot = (index xor key xor 0x376f) and 0xffff
            if (decodedStrings[slot] == null) {
                // A slot with no encoded string is returned as its number padded to three digits,
                // for example 7 becomes "007", and nothing is cached for it.
                val chars = (encodedStrings[slot] ?: return slot.toString().padStart(3, '0')).toCharArray()
                val offset = substitutionTable[chars[0].code and 0xff]
                val mixed = seed xor key
                // Both keys are one byte of seed XOR key minus the table offset, wrapped into
                // 0..255. For example, a byte of 10 with an offset of 200 gives -190, which
                // becomes 66.
                var evenKey = (mixed and 0xff) - offset
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (k in chars.indices) {
                    if (k % 2 == 0) {
                        chars[k] = (chars[k].code xor evenKey).toChar()
                        // After each character, its key is rotated right by 3 bits within a byte
                        // and XORed with the decoded character. Even and odd positions keep
                        // separate key chains.
                        evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[k].code) and 0xff
                    } else {
                        chars[k] = (chars[k].code xor oddKey).toChar()
                        oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[k].code) and 0xff
                    }
                }
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }
    }
}
