/*
 * Shows the first-startup screen, requests the app's required permissions once its view exists,
 * and tells the host activity when the start button is pressed. The host is picked up in onAttach
 * only if it implements the listener interface. The click handler then calls it through that
 * nullable reference.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.ixrivik.android.R
import com.ixrivik.android.util.PermissionRequester
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class FirstStartupFragment : MySupportFragment(), KoinComponent {

    private var firstStartupFinishedListener: FirstStartupFinishedListener? = null

    private val permissionRequester by inject<PermissionRequester>()

    /**
     * Implemented by the enclosing activity to be told when the user confirms the first startup screen.
     */
    interface FirstStartupFinishedListener {
        fun onOkClicked()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves the listener null when the host does not implement the interface,
        // so a click then does nothing instead of throwing.
        this.firstStartupFinishedListener = context as? FirstStartupFinishedListener
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.first_startup_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.btnStartScreen).setOnClickListener {
            this.firstStartupFinishedListener?.onOkClicked()
        }

        val activity = requireActivity()
        // Runs each time the view is created, not only on the first attach.
        permissionRequester.requestAllRequiredAppPermissions(activity)
    }
}
