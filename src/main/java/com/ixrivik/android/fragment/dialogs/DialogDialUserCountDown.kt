/*
 * Shows a paged list of user references inside a timed selector dialog, five per page, where
 * picking one by touch or by speech stops the countdown and finishes with that user. newInstance
 * stores the list in a companion field, and initRootView copies it into allItems before drawing
 * page 0. setUsers slices the current page, shows or hides the more and back links, rebuilds the
 * adapter and records the row count. Paging by touch and by spoken page commands both go through
 * those links' click handlers, which restart the countdown when automatic dialing is on and send a
 * restart broadcast.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Intent
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.recycler.DialUserContentAdapter
import com.ixrivik.android.timer.DialCountDownTimer
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.LangUtils
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.viewholder.VHDialUser
import com.ixrivik.restclient.model.AddressableSearchReference
import org.koin.core.component.inject

class DialogDialUserCountDown : BaseDialogFragmentTimedSelector(), DialCountDownTimer.DialCountDownTimerCallback,
    VHDialUser.UserClickedListener, SpeechHandler.OnSpeechCommandListener {
    /**
     * The end of the countdown is not handled here; this override does nothing.
     */
    override fun onFinishDialCountDown() {
        //Empty Implementation
    }

    private val langUtils: LangUtils by inject()
    private val prefs: IxrivikPreferences by inject()

    var rootView : ViewGroup? = null
    private val maxItemsPerPage = 5
    private var currentPage = 0
    /**
     * allItems holds the full list, while shownUsers mirrors only the current page so that spoken
     * positions resolve against what is on screen.
     */
    private val allItems  = ArrayList<AddressableSearchReference>()
    private val shownUsers  = ArrayList<AddressableSearchReference>()

    companion object {
        private val TAG = "DialogDialUser"

        // Written by newInstance and read in initRootView, so newInstance must run before the view
        // is built; being in the companion, it is shared by every instance.
        var newAddressableSearchReferences: List<AddressableSearchReference> = ArrayList()

        fun newInstance(
            newAddressableSearchReferences: List<AddressableSearchReference>, speechHandler: SpeechHandler
        ): DialogDialUserCountDown {
            speechHandler.speechON = true
            DialogDialUserCountDown.newAddressableSearchReferences = newAddressableSearchReferences
            val dialog = DialogDialUserCountDown()
            dialog.setRootResource(R.layout.dialog_dial_user)
            dialog.isCancelable = false
            return dialog
        }
    }

    override fun initRootView(view: ViewGroup): ViewGroup {
        super.initRootView(view)
        rootView = view

        // Clearing first keeps a rebuilt view from appending the same list twice.
        allItems.clear()
        allItems.addAll(newAddressableSearchReferences)
        // This runs before the more and back listeners are attached, so this first pass only sets
        // page 0's contents and link visibility.
        setUsers()

        micRMSView = view.findViewById(R.id.micRMSView)

        view.findViewById<TextView?>(R.id.dial_phone_number_name)?.let {
            it.text = getString(R.string.select_user)
        }

        view.findViewById<TextView?>(R.id.more)?.let {
            it.text = langUtils.getEnglishString(requireContext(), R.string.more)
        }

        view.findViewById<TextView?>(R.id.back)?.let {
            it.text = langUtils.getEnglishString(requireContext(), R.string.back)
        }

        view.findViewById<TextView?>(R.id.more)?.let {
            it.setOnClickListener {
                resetCounter()
                currentPage++; setUsers(currentPage)

                LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent(Flags.RESTART))
            }
        }

        rootView?.findViewById<TextView?>(R.id.back)?.let {
                it.setOnClickListener {
                    resetCounter()
                    currentPage--; setUsers(currentPage)

                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(Intent(Flags.RESTART))
                }
            }

        view.findViewById<ImageButton>(R.id.btn_close_dialog)
            .setOnClickListener(CloseDialogClicked())

        return view
    }

    /**
     * Restarts the countdown from the beginning only when automatic dialing is on; otherwise
     * paging leaves the timer as it is.
     */
    private fun resetCounter() {
        if (prefs.automaticDialing) {
            countDownProgressBar?.stopCountDown()
            countDownProgressBar?.startCountDown(this)
        }
    }

    /**
     * Example with 12 items: page 0 covers 0 to 5 and hides back; page 1 covers 5 to 10 and shows
     * both links; page 2 would end at 15, so it is clipped to 12 and more is hidden.
     */
    private fun setUsers(page : Int = 0) {
        val itemsToShowFirstIndex = page * maxItemsPerPage
        var itemsToShowLastIndex = itemsToShowFirstIndex + maxItemsPerPage

        if (itemsToShowFirstIndex == 0) {
            rootView?.findViewById<TextView?>(R.id.back)?.isGone = true
        } else {
            rootView?.findViewById<TextView?>(R.id.back)?.isVisible = true
        }


        if (allItems.size  < itemsToShowLastIndex) {
            itemsToShowLastIndex = allItems.size
            rootView?.findViewById<TextView?>(R.id.more)?.isGone = true
        } else {
            rootView?.findViewById<TextView?>(R.id.more)?.isVisible = true
        }

        Log.i(TAG, "setUsers()::Page: $page [$itemsToShowFirstIndex - $itemsToShowLastIndex]")

        // The adapter gets this subList, which is a view over allItems, while shownUsers gets its
        // own copied entries.
        val subList = allItems.subList(itemsToShowFirstIndex,itemsToShowLastIndex)
        shownUsers.clear()
        subList.forEach {
            shownUsers.add(it)
        }

        val adapter = DialUserContentAdapter(subList, object : DialUserContentAdapter.UserClickedListener {
                override fun onItemClicked(item: AddressableSearchReference) {
                    onUserClicked(item)
                }
            })
        rootView?.findViewById<RecyclerView?>(R.id.rvDefaultPhoneNumbers)?.layoutManager = LinearLayoutManager(context)
        rootView?.findViewById<RecyclerView?>(R.id.rvDefaultPhoneNumbers)?.adapter = adapter

        // Stored for the base class as the page's row count plus one.
        numberOfPhoneNumbersShownInDialog = subList.size + 1
    }

    /**
     * Stops the countdown before handing the chosen user to finishDialCountDown.
     */
    override fun onUserClicked(user: AddressableSearchReference) {
        countDownProgressBar?.stopCountDown()
        finishDialCountDown(user)
    }

    override fun onSpeechCommand(command: SpeechHandler.SpeechCommand) {
        if (command is SpeechHandler.SpeechCommand.Position) {
            // Spoken positions are 1-based against the current page; a position outside 1 to the
            // page size is ignored.
            shownUsers.getOrNull(command.pos-1)?.let { onUserClicked(it) }
        } else if (command is SpeechHandler.SpeechCommand.Page) {
            // Forward maps to the more link and backward to the back link, so spoken paging
            // follows the same path as a tap.
            val buttonToClick = if (command.forward) rootView?.findViewById<TextView>(R.id.more) else rootView?.findViewById<TextView>(R.id.back)
            // A hidden button means there is no page in that direction
            if (buttonToClick?.isVisible == true) buttonToClick.performClick()
        } else if (command is SpeechHandler.SpeechCommand.Cancel) {
            // Cancel closes the dialog without choosing any user.
            dismiss()
        }
    }
}
