/*
 * Keeps an ordered list of participant wrappers in step with one inflated row per participant
 * inside this FlowView. Adding appends to the list and then builds a row whose name, background,
 * name click action and remove icon come from hook methods that subclasses can override. Tapping a
 * row's remove icon removes both that row and the list entry. A duplicate check runs only when the
 * caller disallows duplicates. Subclasses supply addParticipantClicked and isParticipantRemovable,
 * and can open a search dialog with startParticipantSelection.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.ixrivik.android.R
import com.ixrivik.android.fragment.dialogs.DialogSearchObjectReference
import com.ixrivik.android.interfaces.CallbackSearchObjectReference
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.wrappers.ParticipantWrapper
import com.ixrivik.restclient.model.IxrivikObjectType

/**
 * A view to show and manage participants.
 * Participants can be added and removed.
 */
abstract class ParticipantsView<Participant : ParticipantWrapper> @JvmOverloads constructor(context: Context, attrs: AttributeSet) : FlowView(context, attrs) {

	/**
	 * Mutable and public, but each entry should have exactly one row, so change it only through
	 * the add and remove methods here; editing it directly leaves the rows out of step.
	 */
	val participants = ArrayList<Participant>()

	/**
	 * Returns the same list object typed as read-only, not a copy, so it reflects later additions
	 * and removals.
	 */
	val participantsList: List<Participant>
		get() = participants

	/**
	 * Clears both the list and all child rows, so the two stay consistent.
	 */
	protected fun removeAllParticipants() {
		participants.clear()
		removeAllChildViews()

	}

	/**
	 * Always allows duplicates, so the duplicate exception is never thrown here and the catch is
	 * empty.
	 */
	fun addParticipant(participantWrapper: Participant) {
		try {
			addParticipant(participantWrapper, true)
		} catch (exception: DuplicateParticipantException) {
			//Shouldn't happen, because duplicates are allowed.
		}
	}

	@Throws(DuplicateParticipantException::class)
	fun addParticipant(participantWrapper: Participant, isDuplicateAllowed: Boolean) {
		// The addressable scan runs only when duplicates are disallowed. If it throws, nothing is
		// added to the list or the view.
		if (!isDuplicateAllowed && containsDuplicateAddressableReference(participantWrapper)) {
			throw DuplicateParticipantException("Duplicate: " + participantWrapper.commonName)
		} else {
			// The list entry is added before the row is built, and the row is created for this
			// exact wrapper.
			participants.add(participantWrapper)
			addParticipantView(participantWrapper)
		}
	}

	/**
	 * Sameness is decided by isSameAddressable on the addressable references, not by equals on the
	 * wrappers. A linear scan returns false for an empty list.
	 */
	private fun containsDuplicateAddressableReference(participantWrapper: Participant): Boolean {
		for (existingParticipant in participants) {
			if (participantWrapper.addressableReference.isSameAddressable(existingParticipant.addressableReference)) {
				return true
			}
		}
		return false
	}

	/**
	 * Called when adding a participant is requested; implemented by subclasses.
	 */
	abstract fun addParticipantClicked(activity: FragmentActivity, messageListener: MessageListener?)

	/**
	 * Only opens the search dialog for the given object type. Adding the chosen object is left to
	 * the callback.
	 */
	protected fun startParticipantSelection(activity: FragmentActivity,
									 ixrivikObjectType: IxrivikObjectType,
									 callbackParticipantSelected: CallbackSearchObjectReference) {
		DialogSearchObjectReference.newInstance(context, ixrivikObjectType, false)
				.setCallback(callbackParticipantSelected)
				.show(activity)
	}

	protected fun addParticipantView(participant: Participant) {
		// Inflated without a parent. addChildView attaches it once it is fully configured.
		val viewParticipant = View.inflate(context, R.layout.detail_participant, null)
		setParticipantName(viewParticipant, participant)
		viewParticipant.setBackgroundResource(getBackgroundResId(participant))
		setParticipantClickListeners(viewParticipant, participant)
		setRemoveParticipantClickListener(viewParticipant, participant)
		addChildView(viewParticipant)
	}

	private fun setParticipantName(viewParticipant: View, participant: Participant) {
		val participantName = viewParticipant.findViewById<TextView>(R.id.tvParticipantName)
		participantName.text = getParticipantNameToShow(participant)
	}

	protected fun getParticipantNameToShow(participant: Participant): String {
		return participant.commonName
	}

	/**
	 * Subclasses can override this to give each participant its own background. The default is the
	 * same drawable for all.
	 */
	protected open fun getBackgroundResId(participant: Participant): Int {
		return R.drawable.box_xelionlightblue_round_corners
	}

	/**
	 * The default null passes no listener to the name text.
	 */
	protected open fun getParticipantClickListener(participant: Participant): OnClickListener? {
		return null
	}

	fun setParticipantClickListeners(viewParticipant: View, participant: Participant) {
		viewParticipant.findViewById<TextView>(R.id.tvParticipantName).setOnClickListener(getParticipantClickListener(participant))
	}

	private fun setRemoveParticipantClickListener(viewParticipant: View, participant: Participant) {

		// Non-removable rows hide the icon with GONE, so it takes no layout space.
		if (isParticipantRemovable(participant)) {
			viewParticipant.findViewById<ImageView>(R.id.ivRemoveParticipant).setOnClickListener(getRemoveParticipantClickListener(participant))
		} else {
			viewParticipant.findViewById<ImageView>(R.id.ivRemoveParticipant).visibility = View.GONE
		}
	}

	protected abstract fun isParticipantRemovable(participant: Participant): Boolean

	/**
	 * The icon's parent is taken as the row to remove. This requires ivRemoveParticipant to be a
	 * direct child of the inflated row's root.
	 */
	protected fun getRemoveParticipantClickListener(participantWrapper: Participant): OnClickListener {
		return OnClickListener { view ->
			val viewToRemove = view.parent as View
			removeParticipant(viewToRemove, participantWrapper)
		}
	}

	/**
	 * The row goes first, then the list entry. ArrayList.remove drops only the first element equal
	 * to the given participant.
	 */
	protected fun removeParticipant(viewToRemove: View, participant: Participant) {
		removeChildView(viewToRemove)
		participants.remove(participant)
	}

	protected class DuplicateParticipantException(msg: String) : Exception(msg)
}
