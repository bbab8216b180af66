/*
 * Shows email recipients as tokens in a token autocomplete field, each token a TextView that
 * displays the contact's common name or, failing that, the raw address. The token's background
 * shows whether the address passes isEmailValid. Plain typed text becomes an Addressee with the
 * view's current role. Tapping while the field has focus shows, in a Snackbar, the address of the
 * token just before the cursor.
 */
package com.ixrivik.android.util

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tokenautocomplete.TokenCompleteTextView
import com.tokenautocomplete.ViewSpan
import com.ixrivik.android.R
import com.ixrivik.android.view.snackbar.Snackbar
import com.ixrivik.restclient.model.Addressee
import java.util.regex.Pattern

class ContactsCompletionView(context: Context, attrs:AttributeSet) : TokenCompleteTextView<Addressee>(context, attrs) {
    /**
     * Role given to addressees built from typed text in defaultObject; it starts as the To role.
     */
    var type = Addressee.AddresseeRole.rtTo

    override fun getViewForObject(person: Addressee): View {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.contact_token, parent as ViewGroup, false) as TextView

        // A null or empty common name falls back to the address, so the token shows the address
        // whenever no name is set.
        if(person.addressable!=null) {
            val addressable = person.addressable
            if(addressable!!.commonName.isNullOrEmpty()) {
                view.text = person.address
            }
            else {
                view.text = person.addressable.commonName
            }
        }
        else{
            view.text = person.address
        }

        val address: String = person.address

        if(isEmailValid(address)) {
            view.setBackgroundResource(R.drawable.box_xelionblue_round_corners)
        }
        else {
            view.setBackgroundResource(R.drawable.box_red_round_corners)
        }

        return view
    }

    override fun defaultObject(completionText: String): Addressee {
        return Addressee(type, completionText, null)
    }

    fun isEmailValid(email: String): Boolean {
        val expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$"
        val pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE)
        val matcher = pattern.matcher(email)
        return matcher.matches()
    }

    override fun currentCompletionText(): String {
        return super.currentCompletionText()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val eventAction = event.actionMasked
        val text = text

        val ret = super.onTouchEvent(event)

        val x = (event.x)
        val y = (event.y)

        val curPos = getOffsetForPosition(
                x,
                y
        )

        if (isFocused && text != null) {
            when (eventAction) {
                MotionEvent.ACTION_UP -> {
                    val cursorPosition = if (selectionEnd >= 0) selectionEnd else 0

                    // Counts the token spans from the start of the text up to the cursor; with
                    // three tokens and the cursor after the second, the count is 2 and objects[1]
                    // is the one reported.
                    val viewsAtMarker1 = text.getSpans(
                            0,
                            cursorPosition,
                            ViewSpan::class.java
                    )
                    val viewMarkers1 = viewsAtMarker1.size

                    // The size check keeps index count-1 inside objects, and the snackbar only
                    // shows when the touch offset lies before the cursor.
                    if(objects.size > 0 && objects.size >= viewMarkers1){
                        if(viewMarkers1 > 0 && (curPos < cursorPosition)) {
                            val emailAddress = objects[viewMarkers1-1].address
                            Snackbar().make(context, this, emailAddress, -1).show()
                        }
                    }
                }
            }
        }
        return ret
    }
}
