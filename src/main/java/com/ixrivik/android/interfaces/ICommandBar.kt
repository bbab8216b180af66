/*
 * Controls a command bar's visibility and which command, chosen by IxrivikCommandBarType, is
 * highlighted, including clearing all highlights.
 */
package com.ixrivik.android.interfaces

import com.ixrivik.android.enums.IxrivikCommandBarType

interface ICommandBar {
    fun clearCommandHighlights()

    fun setCommandHighlight(ixrivikCommandBarType: IxrivikCommandBarType)

    fun showCommandBar(shouldBecomeVisible: Boolean)
}
