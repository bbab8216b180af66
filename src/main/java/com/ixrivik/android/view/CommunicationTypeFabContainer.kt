/*
 * A main floating action button either opens a group of communication sub-buttons (call, chat, SMS
 * and email) or, when only one sub-button is visible, acts as that button directly. The init block
 * inflates the layout and collects the sub-buttons to animate. init must then be called to wire
 * each sub-button to the addressable and a listener, and to choose how the main button behaves.
 * Sub-button clicks come back through onFunctionClicked, which closes the group and passes the
 * function on; isOpen remembers the open or closed state between toggles.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.ixrivik.android.R
import com.ixrivik.android.enums.CommunicationFunction
import com.ixrivik.android.enums.IxrivikSearchType
import com.ixrivik.android.interfaces.EmailComposerCallback
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.restclient.model.Addressable
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class CommunicationTypeFabContainer : FrameLayout, CommunicationTypeFab.CommunicationTypeClickListener, KoinComponent {
	private var openAnimation: Animation? = null
	private var closeAnimation: Animation? = null
	val capabilityPrefs: CapabilityPrefs by inject()
	private var communicationTypeClickListener: CommunicationTypeFab.CommunicationTypeClickListener? = null
	private var activityCallback: CommunicationTypeFab.CommunicationTypeClickListener? = null
	private var isOpen = false
	/**
	 * Buttons that the open and close animations run on. The email button is listed only when
	 * email is enabled and available.
	 */
	private val allSubButtons = ArrayList<CommunicationTypeFab>()

	constructor(context: Context) : super(context)

	/**
	 * Told first of every function clicked, before the listener given to init.
	 */
	fun setActivityCallback(activityCallback: CommunicationTypeFab.CommunicationTypeClickListener?) {
		this.activityCallback = activityCallback
	}

	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

	constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

	/**
	 * The sub-button group starts GONE, so nothing shows until the first open. init checks the
	 * same email condition again, so the animated list and the wired buttons agree as long as
	 * capabilityPrefs does not change in between.
	 */
	init {
		inflate(context, R.layout.communication_type_fab_container, this)
		val layout = findViewById<LinearLayout>(R.id.communicationTypeSubFabContainer)
		layout.visibility = GONE

		allSubButtons.add(findViewById(R.id.callButton))
		allSubButtons.add(findViewById(R.id.chatButton))
		allSubButtons.add(findViewById(R.id.smsButton))
		if (capabilityPrefs.emailEnabledForIxrivik && IxrivikSearchType.EMAIL.isAvailable(capabilityPrefs))
			allSubButtons.add(findViewById(R.id.emailButton))
	}

	/**
	 * The listener built here starts the clicked function itself with the addressable, activity
	 * and messageListener, passing true.
	 */
	fun init(addressable: Addressable, activity: FragmentActivity, messageListener: MessageListener) {
		init(addressable, activity, object : CommunicationTypeFab.CommunicationTypeClickListener {
			override fun onFunctionClicked(function: CommunicationFunction) {
				function.start(addressable, activity, messageListener, true)
			}
		})
	}

	/**
	 * Must run before any click, because onFunctionClicked dereferences
	 * communicationTypeClickListener with !!, and the toggle uses the animations loaded here.
	 */
	fun init(addressable: Addressable, activity: FragmentActivity, communicationTypeClickListener: CommunicationTypeFab.CommunicationTypeClickListener) {
		this.communicationTypeClickListener = communicationTypeClickListener
		openAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_open)
		closeAnimation = AnimationUtils.loadAnimation(context, R.anim.fab_close)

		findViewById<CommunicationTypeFab>(R.id.callButton).initButton(CommunicationFunction.CALL, addressable, activity, capabilityPrefs, this)
		findViewById<CommunicationTypeFab>(R.id.chatButton).initButton(CommunicationFunction.CHAT, addressable, activity, capabilityPrefs, this)
		findViewById<CommunicationTypeFab>(R.id.smsButton).initButton(CommunicationFunction.SMS, addressable, activity, capabilityPrefs, this)
		if (capabilityPrefs.emailEnabledForIxrivik && IxrivikSearchType.EMAIL.isAvailable(capabilityPrefs))
			findViewById<CommunicationTypeFab>(R.id.emailButton).initButton(CommunicationFunction.EMAIL, addressable, activity, capabilityPrefs, this)
		else {
			findViewById<CommunicationTypeFab>(R.id.emailButton).visibility = GONE
		}

		// If there is only one supported function, set the FAB to shortcut and not open a sub menu.
		val buttonsVisible = getArrayVisibleButtons()
		if (buttonsVisible.size == 1) {
			val actionButton = findViewById<FloatingActionButton>(R.id.actionButton)
			actionButton.setImageDrawable(buttonsVisible[0].iconSrcEnabled)
			actionButton.setOnClickListener { buttonsVisible[0].performClick() }
		} else
			findViewById<FloatingActionButton>(R.id.actionButton).setOnClickListener { toggleContainerOpenOrClosed() }
	}

	/**
	 * Order is fixed as call, chat, SMS, email; INVISIBLE and GONE buttons are both left out.
	 */
	private fun getArrayVisibleButtons(): ArrayList<CommunicationTypeFab> {
		val list = ArrayList<CommunicationTypeFab>()
		if (findViewById<CommunicationTypeFab>(R.id.callButton).visibility == View.VISIBLE) list.add(findViewById(R.id.callButton))
		if (findViewById<CommunicationTypeFab>(R.id.chatButton).visibility == View.VISIBLE) list.add(findViewById(R.id.chatButton))
		if (findViewById<CommunicationTypeFab>(R.id.smsButton).visibility == View.VISIBLE) list.add(findViewById(R.id.smsButton))
		if (findViewById<CommunicationTypeFab>(R.id.emailButton).visibility == View.VISIBLE) list.add(findViewById(R.id.emailButton))
		return list
	}

	private fun toggleContainerOpenOrClosed() {
		if (isOpen)
			doCloseAnimation()
		else
			doOpenAnimation()
	}

	/**
	 * Opening makes every listed sub-button clickable.
	 */
	private fun doOpenAnimation() {
		findViewById<FloatingActionButton>(R.id.actionButton).setImageResource(R.drawable.ic_close_white)
		val layout = findViewById<LinearLayout>(R.id.communicationTypeSubFabContainer)
		layout.visibility = View.VISIBLE
		doAnimation(openAnimation, true)
		isOpen = true
	}

	/**
	 * The icon is reset only if the main button currently shows ic_close_white, compared by
	 * constantState. In single-button mode the main button keeps the function's own icon when
	 * onFunctionClicked closes.
	 */
	private fun doCloseAnimation() {
		val currentSrc = findViewById<FloatingActionButton>(R.id.actionButton).drawable;
		if (currentSrc.constantState == resources.getDrawable(R.drawable.ic_close_white, context.theme).constantState)
			findViewById<FloatingActionButton>(R.id.actionButton).setImageResource(R.drawable.ic_communication_types)

		doAnimation(closeAnimation, false)
		isOpen = false
	}

	/**
	 * Closing makes every listed button non-clickable, while opening makes it clickable again.
	 */
	private fun doAnimation(animation: Animation?, shouldBeActive: Boolean) {
		for (fab in allSubButtons) {
			fab.startAnimation(animation)
			fab.isClickable = shouldBeActive
		}
	}

	/**
	 * Closes first, then tells activityCallback if set, then the init listener. This throws if
	 * init has not run.
	 */
	override fun onFunctionClicked(function: CommunicationFunction) {
		doCloseAnimation()
		activityCallback?.onFunctionClicked(function)
		communicationTypeClickListener!!.onFunctionClicked(function)
	}

	private inner class AddressableEmailComposerCallback : EmailComposerCallback {
		override fun emailSent() {

		}

		override fun emailSendError() {

		}

		override fun emailCancelled() {

		}
	}
}
