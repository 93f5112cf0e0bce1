/*
 * Translates Swing component state into backend UI model controls: visibility, enabled and focus
 * flags, tooltips, borders as titled borders or margins, size constraints, and text with its
 * mnemonic index. Border and size conversion take a BeConversionContext and skip some component
 * types or contexts by returning the same control, so the with* calls can be chained. Setting text
 * strips mnemonic markers and records the shortcut index, and compares the text against a prefix
 * from a lazily filled, cached string table. Other helpers dispatch synthetic left-button clicks
 * through the IDE event queue and walk window owner chains to detect modal contexts.
 */
package com.jetbrains.rdserver.ui.converters.utils

import com.intellij.codeInsight.codeVision.ui.popup.layouter.getCenter
import com.intellij.ide.IdeEventQueue
import com.intellij.openapi.actionSystem.ActionToolbar
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.ui.ClickListener
import com.intellij.ui.border.IdeaTitledBorder
import com.intellij.ui.border.NamedBorder
import com.intellij.util.ui.JBInsets
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import com.jetbrains.ide.model.uiautomation.BeAbstractText
import com.jetbrains.ide.model.uiautomation.BeControl
import com.jetbrains.ide.model.uiautomation.BeLabel
import com.jetbrains.ide.model.uiautomation.BeMargin
import com.jetbrains.ide.model.uiautomation.BeRichText
import com.jetbrains.ide.model.uiautomation.BeTitledBorder
import com.jetbrains.ide.model.uiautomation.ControlVisibility
import com.jetbrains.rd.ui.bedsl.dsl.withBorder
import com.jetbrains.rd.ui.bedsl.dsl.withMargin
import com.jetbrains.rd.ui.bedsl.dsl.withMaxSize
import com.jetbrains.rd.ui.bedsl.dsl.withMinSize
import com.jetbrains.rd.ui.bedsl.dsl.withPreferredSize
import com.jetbrains.rd.ui.bedsl.dsl.util.BeMarginsBuilder
import com.jetbrains.rd.ui.bedsl.util.BeUtil
import com.jetbrains.rdserver.options.BackendRemoteSettingsHost
import com.jetbrains.rdserver.toRichText
import com.jetbrains.rdserver.ui.converters.BeConversionContext

import java.awt.Color
import java.awt.Component
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Insets
import java.awt.Rectangle
import java.awt.Window
import java.awt.event.MouseEvent

import javax.swing.JComponent
import javax.swing.JTree
import javax.swing.RootPaneContainer
import javax.swing.SwingUtilities
import javax.swing.plaf.UIResource

import org.jetbrains.annotations.Nls

/**
 * Util functions to help interact and convert Java[Component] to Be[BeControl]
 */
object ComponentConverterUtil {

  /**
   * Initialize basic properties inherited from [BeControl]
   */
  fun BeControl.initDefaultProperties(
    component: JComponent,
    invisibleState: ControlVisibility = ControlVisibility.Hidden
  ) {
    // invisibleState is used only when the component is not visible, as getControlVisibility
    // shows.
    visible.set(component.getControlVisibility(invisibleState))
    enabled.set(component.isEnabled)
    focusable.set(component.isFocusable)
    tooltip.set(component.toolTipText)
  }

  /**
   * Get [ControlVisibility] from [Component.isVisible()]
   */
  fun Component.getControlVisibility(invisibleState: ControlVisibility = ControlVisibility.Hidden): ControlVisibility {
    // An invisible component yields invisibleState as given, so a caller passing Visible maps
    // every component to Visible.
    return if (isVisible) ControlVisibility.Visible else invisibleState
  }

  /**
   * Check if every inset value is zero
   */
  fun Insets.isEmpty(): Boolean = left == 0 && top == 0 && right == 0 && bottom == 0

  /**
   * Assign given insets to [BeControl.margin] and return the resulting control, or itself if the insets are empty.
   * [JBInsets] values are descaled.
   */
  fun BeControl.withMargin(insets: Insets): BeControl {
    // All-zero insets add nothing, so the control is returned as is instead of being wrapped; for
    // example, Insets(0, 0, 0, 0) returns this.
    if (insets.isEmpty()) return this
    // JBInsets carry scaled values, so each side is descaled before it reaches the model; plain
    // Insets are passed through unchanged.
    val margin = if (insets is JBInsets) {
      BeMarginsBuilder.margin(
        BeUtil.descale(insets.left),
        BeUtil.descale(insets.top),
        BeUtil.descale(insets.right),
        BeUtil.descale(insets.bottom)
      )
    } else {
      BeMarginsBuilder.margin(
        insets.left,
        insets.top,
        insets.right,
        insets.bottom
      )
    }

    // This resolves to the BeMargin overload imported from the bedsl dsl, not to this function,
    // because the argument type differs.
    return withMargin(margin)
  }

  /**
   * Convert Java [Insets] to Be [BeMargin], without descaling of values
   */
  fun Insets.toBeMargin(): BeMargin = BeMarginsBuilder.margin(left, top, right, bottom)

  /**
   * Construct [BeLabel] from this string
   */
  fun String.toBeLabel(): BeLabel {
    val label = BeLabel(false)
    label.text.set(this)
    return label
  }

  /**
   * Check if we should skip border conversion for given [Component]
   */
  private fun Component.doNotConvertBorder(conversionContext: BeConversionContext): Boolean {
    // Action toolbars and editor components never have their border converted. A JTree skips it
    // only in the scroll pane context, and any other component skips it only when it is invisible
    // in the tree grid context.
    return when {
      this is ActionToolbar -> true
      this is EditorComponentImpl -> true
      this is JTree -> conversionContext == BeConversionContext.SCROLL_PANE
      else -> !isVisible && conversionContext == BeConversionContext.TREE_GRID
    }
  }

  /**
   * Assign [JComponent] border to [this], via either turning into [BeTitledBorder], or converting it to margins
   */
  @Suppress("UnstableApiUsage")
  fun BeControl.withBorder(
    component: JComponent,
    conversionContext: BeConversionContext,
  ): BeControl {
    // Skipped components and components without a border get the control itself back, so callers
    // can keep chaining.
    if (component.doNotConvertBorder(conversionContext)) return this
    val border = component.border ?: return this

    // A titled border keeps its title, passes the left inside inset and takes the outside insets
    // through toBeMargin, which does no descaling, unlike the margin path.
    return when (border) {
      is IdeaTitledBorder -> this.withBorder(
        BeTitledBorder(
          border.title,
          border.insideInsets.left,
          border.outsideInsets.toBeMargin(),
        )
      )

      // status bar widget borders are not converted
      is NamedBorder -> when (border.name) {
        // Border names are compared with the current theme's status bar widget names; those
        // borders leave the control unchanged, and other named borders fall back to their insets.
        JBUI.CurrentTheme.StatusBar.Widget.borderName() -> this
        JBUI.CurrentTheme.StatusBar.Widget.iconBorderName() -> this
        else -> withMargin(border.getBorderInsets(component))
      }

      else -> withMargin(border.getBorderInsets(component))
    }
  }

  /**
   * Size constraints are converted only in the popup and tree grid contexts
   */
  private fun BeConversionContext.shouldConvertSizeConstraints(): Boolean {
    return when (this) {
      BeConversionContext.POPUP -> true
      BeConversionContext.TREE_GRID -> true
      else -> false
    }
  }

  /**
   * Assign preferred, maximum & minimum sizes of [component] to the control, if they are set and not empty,
   * and the conversion context allows it
   */
  fun BeControl.withSizeConstraints(component: JComponent, conversionContext: BeConversionContext): BeControl {

    // A dimension counts only if both sides are positive; for example, 100x0 is ignored.
    fun Dimension.isNotEmpty(): Boolean = width > 0 && height > 0

    // Outside POPUP and TREE_GRID the control is returned untouched.
    if (!conversionContext.shouldConvertSizeConstraints()) return this

    // Each with* call returns a control that the next call builds on, so all accepted constraints
    // end up on one chain.
    var control = this
    // Only explicitly set sizes are sent, not sizes the layout would compute.
    if (component.isPreferredSizeSet && component.preferredSize.isNotEmpty()) {
      control = control.withPreferredSize(component.preferredSize.width, component.preferredSize.height)
    }

    if (component.isMaximumSizeSet && component.maximumSize.isNotEmpty()) {
      control = control.withMaxSize(component.maximumSize.width, component.maximumSize.height)
    }

    if (component.isMinimumSizeSet && component.minimumSize.isNotEmpty()) {
      control = control.withMinSize(component.minimumSize.width, component.minimumSize.height)
    }

    return control
  }

  /**
   * The mnemonic is handled first. BeRichText then gets rich text with the foreground kept only if
   * it is not a UIResource, and BeLabel gets plain text; any other BeAbstractText subtype gets
   * only the shortcut index.
   */
  internal fun BeAbstractText.setTextFrom(text: @Nls String?, currentForeground: Color? = null, mnemonicIndex: Int = -1) {
    val textWithoutMnemonics = processMnemonic(text, mnemonicIndex)

    when (this) {
      is BeRichText -> this.text.set(textWithoutMnemonics.toRichText(currentForeground.getCustomForeground()))
      is BeLabel -> this.text.set(textWithoutMnemonics)
    }
  }

  private fun BeAbstractText.processMnemonic(text: String?, mnemonicIndex: Int): String {
    // A null text is treated as empty.
    val text = text ?: ""
    // Text that starts with this prefix, compared ignoring case, is returned untouched and
    // shortcutIndex is not updated.
    if (text.startsWith(decryptString(-465036360 - -904, 465036360 - 9475, 29085053515468L.toInt()), ignoreCase = true)) return text

    // A negative mnemonicIndex means the index is read from the marker in the text. A non-negative
    // one is used directly; for example, 2 with text "Open" leaves the text as is and sets
    // shortcutIndex to 2.
    val actualIndex = if (mnemonicIndex < 0) UIUtil.getDisplayMnemonicIndex(text) else mnemonicIndex
    // the mnemonic marker is removed from the text only when the index comes from it
    val textWithoutMnemonics = if (mnemonicIndex < 0) UIUtil.removeMnemonic(text) else text
    shortcutIndex.set(actualIndex)

    return textWithoutMnemonics
  }

  /**
   * Filter out [UIResource]
   */
  internal fun Color?.getCustomForeground(): Color? = if (this is UIResource) null else this

  /**
   * Get [BeControl.controlId], or [BeControl.dataId] as string from the [BeControl], if the previous one is empty.
   * If both are empty, return empty string.
   */
  internal fun BeControl.getControlOrDataId(): String {
    // For example, an empty controlId and a dataId of 42 give "42", and a null dataId gives an
    // empty string.
    return this.controlId.value.ifEmpty { this.dataId.valueOrNull?.toString() ?: "" }
  }

  /**
   * Function to introduce synthetic click event to any [JComponent] on the screen
   * @param clickCount number of clicks reported by the event
   * @param bounds the click goes to their center, or to the component's origin if they are null
   */
  internal fun JComponent.sendSyntheticClick(
    clickCount: Int,
    bounds: Rectangle?,
  ) {
    // A null bounds gives the point (0, 0); event coordinates are relative to the component, so
    // that is its own top-left corner.
    val point = bounds?.getCenter() ?: java.awt.Point()
    // The event reports BUTTON1 with the button-1 down modifier, is not a popup trigger and is
    // stamped with the current time.
    val event = ClickListener.SyntheticClickEvent(
      this@sendSyntheticClick,
      System.currentTimeMillis(),
      MouseEvent.BUTTON1_DOWN_MASK,
      point.x,
      point.y,
      clickCount,
      false,
      MouseEvent.BUTTON1
    )
    // dispatchEvent is called directly instead of posting the event, so the event is processed
    // within this call.
    IdeEventQueue.getInstance().dispatchEvent(event)
  }

  /**
   * Return whether component is located in modal dialog like windows
   */
  internal fun isComponentInModalWindowLikeContext(component: Component?): Boolean {
    // A null component, or one not attached to any window, is never considered modal.
    if (component == null) return false

    val componentWindow = SwingUtilities.getWindowAncestor(component) ?: return false

    // A modal dialog anywhere in the owner chain is enough.
    if (isWindowOrItsAncestorModal(componentWindow)) {
      return true
    }

    // Otherwise the window counts only if its root pane carries the settings host client property
    // equal to true; a window that is not a RootPaneContainer, or has no root pane, yields false.
    val rootPaneContainer = componentWindow as? RootPaneContainer ?: return false
    val rootPane = rootPaneContainer.rootPane ?: return false

    return rootPane.getClientProperty(BackendRemoteSettingsHost.SETTINGS_HOST_WINDOW_KEY) == true
  }

  /**
   * Check is dialog or its owner is modal
   */
  internal fun isWindowOrItsAncestorModal(window: Window): Boolean {
    // The recursion follows Window.owner until it finds a modal Dialog or reaches an ownerless
    // window, which ends with false. For example, a non-modal dialog owned by a modal dialog
    // returns true.
    if (window is Dialog && window.isModal) {
      return true
    }
    return window.owner?.let { isWindowOrItsAncestorModal(it) } ?: false
  }

  // Strings are kept encrypted; the table is decoded on initialization and each entry is decrypted on first use
  private val encodedStrings: Array<String?> = decodeStringTable()
  /**
   * Caches the decrypted strings, indexed the same way as encodedStrings; both have 19 slots.
   */
  private val decodedStrings = arrayOfNulls<String>(19)

  /**
   * Each character is XORed with the segment mask combined with segmentKey of its position within
   * the entry, and the interned result goes into the next free table slot.
   */
  private fun decodeStringTable(): Array<String?> {
    val table = arrayOfNulls<String>(19)
    var count = 0
    // every entry is prefixed by its length, except the first one of a segment
    for ((segment, firstLength, mask) in listOf(Triple("", 6, 80), Triple("", 19, 114))) {
      if (segment.isEmpty()) continue
      var position = 0
      var length = firstLength
      while (true) {
        // An entry spans length characters from position; the character after it gives the next
        // entry's length, so position also moves past that character.
        val chars = segment.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          chars[index] = (chars[index].code xor (mask xor segmentKey(index))).toChar()
        }
        table[count++] = String(chars).intern()
        position += length
        if (position >= segment.length) break
        length = segment[position].code
        position++
      }
    }
    return table
  }

  /**
   * The key repeats with period 7 over the character index within one entry, so index 7 uses the
   * same key as index 0.
   */
  private fun segmentKey(index: Int): Int = when (index % 7) {
    0 -> 6
    1 -> 36
    2 -> 61
    3 -> 54
    4 -> 8
    5 -> 8
    else -> 33
  }

  private fun decryptString(id: Int, seed: Int, key: Int): String {
    // The slot index is id XOR key XOR a constant, kept to 16 bits; if that slot already holds a
    // cached string, it is returned directly.
    val index = (id xor key xor 0x699c) and 0xffff
    decodedStrings[index]?.let { return it }
    // A slot with no table entry yields its index padded to three digits, for example "007" for
    // slot 7, and that value is not cached.
    val chars = (encodedStrings[index] ?: return index.toString().padStart(3, '0')).toCharArray()
    // The low and high bytes of seed XOR key give the even and odd starting keys. Both are lowered
    // by the substitution of the first character's low byte and wrapped back into 0..255.
    val shift = substitution(chars[0].code and 0xff)
    val mixed = seed xor key
    var evenKey = (mixed and 0xff) - shift
    if (evenKey < 0) evenKey += 256
    var oddKey = ((mixed and 0xffff) ushr 8) - shift
    if (oddKey < 0) oddKey += 256
    // Even and odd positions use separate rolling keys. After each character the key is rotated
    // right by 3 within a byte and mixed with the decrypted character, so each output depends on
    // all earlier characters of the same parity.
    for (i in chars.indices) {
      if (i % 2 == 0) {
        chars[i] = (chars[i].code xor evenKey).toChar()
        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
      } else {
        chars[i] = (chars[i].code xor oddKey).toChar()
        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
      }
    }
    val decrypted = String(chars).intern()
    // Later calls for the same slot return this interned string without recomputing it.
    decodedStrings[index] = decrypted
    return decrypted
  }

  /**
   * Used only to derive the shift in decryptString, where the input is masked to a byte; 255 falls
   * to the else branch.
   */
  private fun substitution(value: Int): Int = when (value) {
    0 -> 3; 1 -> 104; 2 -> 96; 3 -> 116; 4 -> 107; 5 -> 153; 6 -> 110; 7 -> 191
    8 -> 163; 9 -> 125; 10 -> 238; 11 -> 111; 12 -> 127; 13 -> 17; 14 -> 226; 15 -> 234
    16 -> 183; 17 -> 113; 18 -> 190; 19 -> 161; 20 -> 211; 21 -> 188; 22 -> 52; 23 -> 34
    24 -> 167; 25 -> 162; 26 -> 46; 27 -> 121; 28 -> 192; 29 -> 209; 30 -> 195; 31 -> 75
    32 -> 218; 33 -> 133; 34 -> 236; 35 -> 37; 36 -> 184; 37 -> 228; 38 -> 4; 39 -> 252
    40 -> 15; 41 -> 57; 42 -> 16; 43 -> 1; 44 -> 185; 45 -> 205; 46 -> 201; 47 -> 246
    48 -> 89; 49 -> 241; 50 -> 254; 51 -> 122; 52 -> 200; 53 -> 93; 54 -> 235; 55 -> 77
    56 -> 60; 57 -> 227; 58 -> 54; 59 -> 212; 60 -> 43; 61 -> 136; 62 -> 80; 63 -> 143
    64 -> 79; 65 -> 242; 66 -> 170; 67 -> 115; 68 -> 130; 69 -> 0; 70 -> 56; 71 -> 39
    72 -> 99; 73 -> 8; 74 -> 171; 75 -> 73; 76 -> 123; 77 -> 210; 78 -> 175; 79 -> 203
    80 -> 41; 81 -> 247; 82 -> 255; 83 -> 74; 84 -> 24; 85 -> 145; 86 -> 152; 87 -> 72
    88 -> 251; 89 -> 11; 90 -> 28; 91 -> 220; 92 -> 208; 93 -> 68; 94 -> 22; 95 -> 206
    96 -> 204; 97 -> 36; 98 -> 64; 99 -> 214; 100 -> 199; 101 -> 126; 102 -> 132; 103 -> 88
    104 -> 155; 105 -> 124; 106 -> 141; 107 -> 66; 108 -> 63; 109 -> 186; 110 -> 109; 111 -> 69
    112 -> 172; 113 -> 160; 114 -> 76; 115 -> 248; 116 -> 5; 117 -> 165; 118 -> 150; 119 -> 196
    120 -> 182; 121 -> 219; 122 -> 187; 123 -> 146; 124 -> 23; 125 -> 38; 126 -> 9; 127 -> 112
    128 -> 53; 129 -> 232; 130 -> 33; 131 -> 158; 132 -> 85; 133 -> 164; 134 -> 50; 135 -> 12
    136 -> 249; 137 -> 157; 138 -> 95; 139 -> 62; 140 -> 222; 141 -> 7; 142 -> 176; 143 -> 149
    144 -> 2; 145 -> 120; 146 -> 179; 147 -> 14; 148 -> 118; 149 -> 102; 150 -> 128; 151 -> 154
    152 -> 178; 153 -> 135; 154 -> 48; 155 -> 114; 156 -> 21; 157 -> 138; 158 -> 45; 159 -> 20
    160 -> 142; 161 -> 134; 162 -> 13; 163 -> 108; 164 -> 139; 165 -> 239; 166 -> 87; 167 -> 216
    168 -> 159; 169 -> 27; 170 -> 92; 171 -> 166; 172 -> 32; 173 -> 253; 174 -> 6; 175 -> 30
    176 -> 81; 177 -> 47; 178 -> 84; 179 -> 119; 180 -> 243; 181 -> 230; 182 -> 137; 183 -> 40
    184 -> 131; 185 -> 91; 186 -> 198; 187 -> 10; 188 -> 61; 189 -> 237; 190 -> 25; 191 -> 174
    192 -> 233; 193 -> 173; 194 -> 240; 195 -> 197; 196 -> 103; 197 -> 250; 198 -> 106; 199 -> 83
    200 -> 215; 201 -> 189; 202 -> 78; 203 -> 177; 204 -> 213; 205 -> 223; 206 -> 144; 207 -> 26
    208 -> 44; 209 -> 82; 210 -> 105; 211 -> 42; 212 -> 71; 213 -> 19; 214 -> 67; 215 -> 90
    216 -> 207; 217 -> 151; 218 -> 156; 219 -> 140; 220 -> 202; 221 -> 168; 222 -> 225; 223 -> 58
    224 -> 86; 225 -> 29; 226 -> 97; 227 -> 217; 228 -> 221; 229 -> 49; 230 -> 100; 231 -> 229
    232 -> 224; 233 -> 231; 234 -> 193; 235 -> 65; 236 -> 31; 237 -> 147; 238 -> 245; 239 -> 181
    240 -> 59; 241 -> 244; 242 -> 51; 243 -> 35; 244 -> 70; 245 -> 169; 246 -> 129; 247 -> 98
    248 -> 101; 249 -> 117; 250 -> 180; 251 -> 148; 252 -> 55; 253 -> 194; 254 -> 94
    else -> 18
  }
}
