/*
 * Copies the selected text to the clipboard and, when cancelSelection is set, collapses the
 * selection so the text is deselected.
 */
package unnamed

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.getSelectedText

class DelayedStartLambda(
  private val owner: TextFieldSelectionManager,
  private val cancelSelection: Boolean,
) {

  suspend fun invokeSuspend() {
    // A collapsed selection has no text, so nothing is copied.
    if (owner.value.selection.collapsed) return
    owner.clipboardManager?.setClip(owner.value.getSelectedText().toClipEntry())
    // Only when cancelSelection is set are onValueChange, previousSelection and handleState updated.
    if (cancelSelection) {
      // Puts the cursor at the selection's far end. For example, a reversed selection 7..3 has max
      // 7, giving cursor 7..7.
      val end = owner.value.selection.max
      val newValue = TextFieldValue(owner.value.annotatedString, TextRange(end, end))
      owner.onValueChange(newValue)
      owner.previousSelection = newValue.selection
      owner.handleState = HandleState.None
    }
  }
}
