/*
 * Asks which login fields to trim spaces from and returns the choices through getValues.
 * newInstance stores in the companion which of the username and password checkboxes to show.
 * initContent then makes those visible and keeps the content view, so getValues can read both
 * boxes later.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import com.ixrivik.android.R
import kotlin.Pair

class DialogTrimLoginForm : DialogOkCancel() {

    /**
     * Set in initContent; calling getValues before then throws because the lateinit is still
     * uninitialised.
     */
    lateinit var view: ViewGroup

    companion object {
        /**
         * Companion fields are shared by every instance, and initContent reads whatever the most
         * recent newInstance stored.
         */
        private var hasUsernameCheckBox = false
        private var hasPasswordCheckBox = false
        fun newInstance(context: Context, hasUsernameCheckBox: Boolean, hasPasswordCheckBox: Boolean): DialogTrimLoginForm {
            this.hasUsernameCheckBox = hasUsernameCheckBox
            this.hasPasswordCheckBox = hasPasswordCheckBox
            val dialog = DialogTrimLoginForm()
            dialog.setTitle(context.getString(R.string.trim_spaces))
            dialog.setContentResource(R.layout.dialog_trim_login_form)
            return dialog
        }
    }

    override fun initContent(view: ViewGroup): ViewGroup {
        super.initContent(view)

        this.view = view
        if (hasUsernameCheckBox) {
            view.findViewById<CheckBox>(R.id.cbTrimUsername).visibility = View.VISIBLE
        }
        if (hasPasswordCheckBox) {
            view.findViewById<CheckBox>(R.id.cbTrimPassword).visibility = View.VISIBLE
        }

        return view
    }

    fun getValues(): Pair<Boolean, Boolean> {
        // Reads both boxes even when one stayed hidden, so a hidden box still contributes its
        // current state.
        val trimUsername = view.findViewById<CheckBox>(R.id.cbTrimUsername).isChecked
        val trimPassword = view.findViewById<CheckBox>(R.id.cbTrimPassword).isChecked
        return Pair(trimUsername, trimPassword)
    }
}
