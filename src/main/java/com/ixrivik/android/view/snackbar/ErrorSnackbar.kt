/*
 * Prefixes each snackbar message with "Error: " before the base snackbar is built from it.
 */
package com.ixrivik.android.view.snackbar

class ErrorSnackbar : Snackbar() {

    override fun editMessage(text: String): String {
        return super.editMessage("Error: $text")
    }


}
