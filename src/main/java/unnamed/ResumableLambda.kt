/*
 * Runs one of three actions chosen by caseIndex: select all with handles, the same plus the
 * toolbar, or an Action's perform result.
 */
package unnamed

class ResumableLambda(
  private val caseIndex: Int,
  private val receiver: Any,
) {

  suspend fun invoke(): Any? {
    // Cases 0 and 1 need a TextFieldSelectionManager receiver; any other index needs an Action.
    return when (caseIndex) {
      0 -> {
        val manager = receiver as TextFieldSelectionManager
        manager.selectAll()
        TextFieldSelectionManager.showHandles(manager)
        Unit
      }
      // Same as case 0 but also sets showToolbar, so the toolbar appears alongside the handles.
      1 -> {
        val manager = receiver as TextFieldSelectionManager
        manager.selectAll()
        TextFieldSelectionManager.showHandles(manager)
        manager.showToolbar = true
        Unit
      }
      else -> {
        val action = receiver as Action
        action.perform()
      }
    }
  }
}
