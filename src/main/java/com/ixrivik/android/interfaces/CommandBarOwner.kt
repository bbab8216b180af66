/*
 * Lets a component expose the command bar it holds through ICommandBar.
 */
package com.ixrivik.android.interfaces

interface CommandBarOwner {
    val commandBar: ICommandBar
}
