/*
 * Variant of BaseFragment whose back handler, outside the tablet right pane, sends the press to
 * MainActivity.onBackPressedCommandBar instead of the default back path.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import androidx.activity.addCallback
import androidx.navigation.fragment.findNavController
import com.bosphere.filelogger.FL
import com.ixrivik.android.activity.MainActivity

abstract class BaseFragmentCommandBar : BaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        try {
            val navController = findNavController()
            if (!navController.graph.displayName.contains("tablet_right_navigation")) {
                // Added after the handler from super.onCreate, so the dispatcher calls it first;
                // it stays registered, and the cast needs a MainActivity host.
                callback = requireActivity().onBackPressedDispatcher.addCallback(this) {
                    activity?.let {
                        if (shouldHideKeyboard) softKeyboard.hide(it)
                        (it as MainActivity).onBackPressedCommandBar()
                    }
                }
            }
        } catch (e: Exception) {
            FL.e("BaseFragment", "Error setting back " + e.message)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        callback?.remove()
    }
}
