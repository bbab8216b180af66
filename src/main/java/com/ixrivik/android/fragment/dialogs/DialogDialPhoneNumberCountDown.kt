/*
 * Shows a dialog for calling a contact, with one emphasized primary number above a list of the
 * other numbers grouped under organization headers. newInstance packs the contact into the
 * fragment arguments, and initRootView reads them back to fill the header, the number rows and,
 * when automatic dialing is on, a countdown. The countdown ending dials the primary number; a tap
 * or a spoken position dials the chosen number. When the shared dialFromVoice flag is set, the
 * list is cut into pages and driven by speech commands. onPause clears that flag.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.makeramen.roundedimageview.RoundedImageView
import com.ixrivik.android.R
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.android.model.AddressableToCall
import com.ixrivik.android.model.PhoneNumber
import com.ixrivik.android.model.data.TelecomAddressInfo
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.recycler.DialPhoneContentAdapter
import com.ixrivik.android.recycler.item.DialPhoneItem
import com.ixrivik.android.timer.DialCountDownTimer
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.LangUtils
import com.ixrivik.android.util.SpeechHandler
import com.ixrivik.android.util.logging.Log
import com.ixrivik.android.view.DialCountDownProgressBar
import com.ixrivik.android.view.viewholder.VHDialPhoneNumber
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.Organisation
import com.ixrivik.restclient.model.Person

import org.koin.core.component.inject

class DialogDialPhoneNumberCountDown : BaseDialogFragmentTimedSelector(),
    DialCountDownTimer.DialCountDownTimerCallback,
    VHDialPhoneNumber.PhoneNumberClickedListener,
    SpeechHandler.OnSpeechCommandListener {

    /**
     * Set in initRootView and read later by setPhoneNumbers and the speech page commands to reach
     * the page buttons.
     */
    var rootView: ViewGroup? = null

    private val avatarDataSource: AvatarDataSource by inject()
    private val langUtils: LangUtils by inject()
    private val prefs: IxrivikPreferences by inject()

    /**
     * Zero-based page index, changed only by the More and Back handlers.
     */
    private var currentPage = 0
    /**
     * Counts list items, not numbers, so organization headers take up page slots too.
     */
    private val maxItemsPerPage = 5
    private val allItems: ArrayList<DialPhoneItem> = arrayListOf()
    /**
     * Numbers in display order, rebuilt by each showItems call; spoken positions index this list.
     */
    private val shownPhoneNumbers = ArrayList<PhoneNumber>()

    /**
     * Reads the bundle again on every access, so it only works for instances created through
     * newInstance.
     */
    private val addressableToCall: AddressableToCall
        get() {
            return getArgumentsForDialog().getSerializable(ARG_ADDRESSABLE) as AddressableToCall
        }

    override fun initRootView(view: ViewGroup): ViewGroup {
        this.rootView = super.initRootView(view)
        val addressableToCall = addressableToCall

        // dialFromVoice is read once here, so it has to be set before the dialog view is built.
        if (dialFromVoice) {
            // Show content
            view.findViewById<ConstraintLayout>(R.id.containerDialFromVoice).visibility =
                View.VISIBLE

            // Get the mic view from layout
            micRMSView = view.findViewById<View>(R.id.micRMSView)

            // Display english version
            view.findViewById<TextView>(R.id.tvMorePhone)?.text =
                langUtils.getEnglishString(requireContext(), R.string.more)
            view.findViewById<TextView>(R.id.tvBackPhone)?.text =
                langUtils.getEnglishString(requireContext(), R.string.back)

            // Pagination when dialing by voice
            view.findViewById<TextView>(R.id.tvMorePhone)?.setOnClickListener {
                // Paging counts as activity, so an automatic countdown restarts from the beginning
                // instead of dialing partway through.
                resetCounter()
                currentPage++
                setPhoneNumbers(view, addressableToCall, currentPage)

                // Sends a local broadcast with the Flags.RESTART action after each page change.
                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent(Flags.RESTART))
            }
            view.findViewById<TextView>(R.id.tvBackPhone)?.setOnClickListener {
                resetCounter()
                currentPage--
                setPhoneNumbers(view, addressableToCall, currentPage)

                LocalBroadcastManager.getInstance(requireContext())
                    .sendBroadcast(Intent(Flags.RESTART))
            }
        } else {
            // Hide content
            view.findViewById<ConstraintLayout>(R.id.containerDialFromVoice).visibility = View.GONE
        }

        setHeaderData(view, addressableToCall)
        setPhoneNumbers(view, addressableToCall)
        // The progress bar is only set up when automatic dialing is on, so resetCounter checks the
        // same preference.
        if (prefs.automaticDialing) {
            initCountdownProgressBar(view, this)
        } else {
            view.findViewById<DialCountDownProgressBar>(R.id.pbDialPhoneNumber)?.visibility = View.GONE
        }
        // The dialog is created non-cancelable, so this button, a spoken cancel or dialing are the
        // ways it closes.
        view.findViewById<ImageButton>(R.id.btnDialClose).setOnClickListener(CloseDialogClicked())

        return view
    }

    companion object {

        private const val ARG_ADDRESSABLE = "arg.addressable"
        private const val TAG = "DialogDialPhone"

        /**
         * Shared by every instance because it lives in the companion object, and cleared again in
         * onPause.
         */
        var dialFromVoice: Boolean = false
            set(value) {
                field = value
            }

        fun newInstance(
            addressableToCall: AddressableToCall,
            speechHandler: SpeechHandler
        ): DialogDialPhoneNumberCountDown {

            // Turn speech recognition on
            speechHandler.speechON = true

            // Speech recognition is switched on before the fragment exists, so voice commands can
            // arrive as soon as it shows.
            val fragment = DialogDialPhoneNumberCountDown()

            fragment.setRootResource(R.layout.dialog_dial_phone_number)
            // Back presses and outside touches don't dismiss the dialog.
            fragment.setCancelable(false)

            val args = Bundle()
            args.putSerializable(ARG_ADDRESSABLE, addressableToCall)
            fragment.arguments = args

            return fragment
        }
    }

    override fun onPause() {
        super.onPause()
        // Set to false once the dialog is not visible any longer
        dialFromVoice = false
    }

    /**
     * Stopping before starting makes the countdown begin again from its full length.
     */
    private fun resetCounter() {
        if (prefs.automaticDialing) {
            // Reset count-down
            countDownProgressBar?.stopCountDown()
            countDownProgressBar?.startCountDown(this)
        }
    }

    private fun setHeaderData(view: View, addressableToCall: AddressableToCall) {
        val addressableReference = addressableToCall.addressable

        setAvatar(view, addressableReference)
        setOrganisation(view, addressableReference)

        view.findViewById<TextView>(R.id.tvDialContactName).text = addressableToCall.name

    }

    private fun setAvatar(view: View, addressableReference: AddressableReference) {
        val iv = view.findViewById<RoundedImageView>(R.id.ivDialContactAvatar)
        avatarDataSource.displayAvatar(iv, addressableReference)
    }

    /**
     * Only a Person can carry employments; other addressables leave the organization line hidden.
     */
    private fun setOrganisation(view: View, addressableReference: AddressableReference) {
        if (addressableReference !is Person) {
            return
        }
        val employees = addressableReference.employments
        if (employees.isNullOrEmpty()) {
            return
        }
        // Every non-default organization overwrites the same TextView, so the last one in the list
        // is the one shown.
        for (employee in employees) {
            val organization: Organisation = employee?.organisation ?: continue
            if (!organization.isDefault) {
                view.findViewById<TextView>(R.id.tvDialContactOrganization).text = organization.commonName
                view.findViewById<TextView>(R.id.tvDialContactOrganization).visibility = View.VISIBLE
            }
        }
    }

    /**
     * In voice mode, page picks a window of maxItemsPerPage items. For example, with 7 items, page
     * 1 gives indices 5 to 10, clamped to 7, so More is hidden and Back is shown.
     */
    private fun setPhoneNumbers(view: View, addressableToCall: AddressableToCall, page: Int = 0) {
        if (dialFromVoice) {
            // Prepare pages
            allItems.clear()
            allItems.addAll(getAllItems(addressableToCall.primaryPhoneNumber, addressableToCall.phoneNumbersPerOrganization))

            // Calculate
            val fromIdx = page * maxItemsPerPage
            // Exclusive end index, as subList expects.
            var toIdx = fromIdx + maxItemsPerPage

            // Show / Hide back button, etc
            if (fromIdx == 0) {
                rootView?.findViewById<TextView>(R.id.tvBackPhone)?.visibility = View.GONE
            } else {
                rootView?.findViewById<TextView>(R.id.tvBackPhone)?.visibility = View.VISIBLE
            }

            // More stays visible when the item count equals toIdx exactly.
            if (allItems.size < toIdx) {
                toIdx = allItems.size
                rootView?.findViewById<TextView>(R.id.tvMorePhone)?.visibility = View.GONE
            } else {
                rootView?.findViewById<TextView>(R.id.tvMorePhone)?.visibility = View.VISIBLE
            }
            Log.i(TAG, "setPhoneNumbers()::Page: $page [$fromIdx - $toIdx]")

            // Set content
            val items = allItems.subList(fromIdx, toIdx)
            // Only page 0 passes the primary number, so on later pages spoken position 1 means
            // that page's first list number.
            showItems(view, if (page == 0) addressableToCall.primaryPhoneNumber else PhoneNumber.INVALID_NUMBER, items)
        } else {
            val items = getAllItems(addressableToCall.primaryPhoneNumber, addressableToCall.phoneNumbersPerOrganization)
            showItems(view, addressableToCall.primaryPhoneNumber, items)
        }
    }

    /**
     * Rebuilds the count and shownPhoneNumbers from scratch so they match what this call shows.
     * Headers are not counted.
     */
    private fun showItems(view: View, primaryPhoneNumber: PhoneNumber, items: List<DialPhoneItem>) {
        // Display the primary phone number first, more emphasized
        numberOfPhoneNumbersShownInDialog = 0
        shownPhoneNumbers.clear()
        // An invalid primary number, such as on a later voice page, is left out of the count and
        // the position list.
        if (primaryPhoneNumber.isValid()) {
            view.findViewById<VHDialPhoneNumber>(R.id.rowDefaultPhoneNumber).initPublic(this, primaryPhoneNumber)
            numberOfPhoneNumbersShownInDialog++
            shownPhoneNumbers.add(primaryPhoneNumber)
        }

        // Fill adapter
        items.forEach { item ->
            if (item is DialPhoneItem.PhoneNumberItem) {
                numberOfPhoneNumbersShownInDialog++
                shownPhoneNumbers.add(item.phoneNumber)
            }
        }
        // A tap on a list row goes through the same path as a tap on the primary row.
        val adapter = DialPhoneContentAdapter(items, object : DialPhoneContentAdapter.OnItemClickedListener {
            override fun onItemClicked(item: PhoneNumber) {
                onPhoneNumberClicked(item)
            }
        })

        //Display all other phone numbers
        view.findViewById<RecyclerView>(R.id.rvAvailablePhoneNumbers).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.rvAvailablePhoneNumbers).adapter = adapter
    }

    /**
     * Builds a flat list with an organization header followed by its numbers. The primary number
     * and any number string already seen under an earlier organization are dropped.
     */
    private fun getAllItems(
        primaryPhoneNumber: PhoneNumber,
        phoneNumbersPerOrganization: List<TelecomAddressInfo>
    ): List<DialPhoneItem> {

        val dialPhoneItems = mutableListOf<DialPhoneItem>()

        // Use big item per Organization
        // Also keep track not to show duplicate numbers
        val possibleDuplicates = hashSetOf<String>()
        // Example: organization A has numbers x and the primary number, and B has only x. This
        // gives header A, then x; B's header is added and then removed.
        phoneNumbersPerOrganization.forEach { telecomAddressInfo ->
            val phoneNumbers = telecomAddressInfo.availablePhoneNumbers

            if (phoneNumbers.isEmpty()) {
                // Drop if no numbers
                return@forEach
            }

            // The header is added before its numbers are filtered, so it may have to be removed
            // again below.
            dialPhoneItems.add(DialPhoneItem.OrganizationItem(telecomAddressInfo.name))

            // Add all phone numbers, but drop if already in this list
            phoneNumbers.forEach { phoneNumber ->
                if (phoneNumber != primaryPhoneNumber && possibleDuplicates.add(phoneNumber.number)) {
                    // possibleDuplicates.add returns false for a number already seen, which
                    // compares number strings rather than PhoneNumber objects.
                    dialPhoneItems.add(DialPhoneItem.PhoneNumberItem(phoneNumber))
                }
            }

            // If all numbers removed, no corp title only
            if (dialPhoneItems.last() is DialPhoneItem.OrganizationItem) {
                // The list can't be empty here because a header was just added, so last() is safe.
                dialPhoneItems.removeAt(dialPhoneItems.lastIndex)
            }
        }

        return dialPhoneItems
    }

    /**
     * Used for taps, list clicks and spoken positions alike.
     */
    override fun onPhoneNumberClicked(phoneNumber: PhoneNumber) {
        // For clicks, stop the countdown.
        countDownProgressBar?.stopCountDown()

        // The countdown is stopped first so it can't fire a second dial for the primary number.
        finishDialCountDown(phoneNumber)
    }

    /**
     * Called when the countdown runs out with no choice made, so the primary number is dialed.
     */
    override fun onFinishDialCountDown() {
        finishDialCountDown(addressableToCall.primaryPhoneNumber)
    }

    override fun onSpeechCommand(command: SpeechHandler.SpeechCommand) {
        when (command) {
            is SpeechHandler.SpeechCommand.Position -> {
                // Spoken positions are 1-based and index the numbers in display order: the primary
                // number (shown only on page 0) comes first, then the page's numbers, so position
                // 1 on a later page is that page's first number; a position past them is ignored.
                shownPhoneNumbers.getOrNull(command.pos - 1)?.let { onPhoneNumberClicked(it) }
            }
            is SpeechHandler.SpeechCommand.Page -> {
                val button = if (command.forward) {
                    // If the page button is missing or hidden, the command is ignored.
                    rootView?.findViewById<TextView>(R.id.tvMorePhone) ?: return
                } else {
                    rootView?.findViewById<TextView>(R.id.tvBackPhone) ?: return
                }

                // Hidden buttons are ignored, so speech can only page as far as a touch user
                // could.
                if (button.visibility != View.VISIBLE) return

                // Automatically clicks the button for next/back page
                button.performClick()
            }
            is SpeechHandler.SpeechCommand.Cancel -> {
                // The spoken cancel command is the voice counterpart of the close button.
                dismiss()
            }
        }
    }
}
