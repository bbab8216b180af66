/*
 * Shows a list of AddressableInfo rows, each with an avatar, a name, a presence message and up to
 * four contact buttons, and passes taps and long presses to an AddressableClickListener.
 * updateData replaces the rows, and onBindViewHolder hands each item to the holder's bind. bind
 * sets the long-press handlers, fills in presence and name, and then calls initButtons.
 * initButtons shows or hides the call, chat, SMS and calendar buttons based on CapabilityPrefs. On
 * a Chromebook, a touch listener also treats a cancel that follows a down as a long press, using
 * the adapter-level previousEvent field that all rows share.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.R
import com.ixrivik.android.enums.Feature
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.android.util.Flags
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.AddressableInfo
import com.ixrivik.restclient.model.AddressableReference

/**
 * items is the caller's MutableList held by reference, so updateData clears and refills that same
 * list object.
 */
class AddressableInfoContentAdapter(
    private val items: MutableList<AddressableInfo>,
    private val listener: AddressableClickListener,
    private val capabilityPrefs: CapabilityPrefs
) : RecyclerView.Adapter<AddressableInfoContentAdapter.AddressableInfoViewHolder>() {

  /**
   * Taps pass only the AddressableReference, while a long press passes the whole AddressableInfo.
   */
  interface AddressableClickListener {
    fun onAddressableClicked(addressable: AddressableReference)
    fun onAddressableLongClicked(addressableInfo: AddressableInfo)
    fun onCallClicked(addressableReference: AddressableReference)
    fun onChatClicked(addressable: AddressableReference)
    fun onCalendarClicked(addressable: AddressableReference)
    fun onSmsClicked(addressable: AddressableReference)
  }

  override fun onCreateViewHolder(
      parent: ViewGroup,
      viewType: Int
  ): AddressableInfoViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(
        R.layout.list_item_addressable_with_communication_buttons,
        parent,
        false
    )

    return AddressableInfoViewHolder(view)
  }

  /**
   * Clears items before copying from newItems, so newItems must be a different list from the one
   * the adapter holds, or every row disappears; every row is rebound with no diffing.
   */
  fun updateData(newItems: List<AddressableInfo>) {
    items.clear()
    items.addAll(newItems)
    notifyDataSetChanged()
  }

  override fun onBindViewHolder(
      holder: AddressableInfoViewHolder,
      position: Int
  ) {
    holder.bind(items[position], listener)
  }

  override fun getItemCount(): Int = items.size

  /**
   * One field on the adapter is shared by every row's touch listener. It starts as ACTION_UP so
   * that a first cancel is not taken as a long press.
   */
  var previousEvent: Int = MotionEvent.ACTION_UP

  inner class AddressableInfoViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

    /**
     * Holders are recycled, so every view state is set again on each bind, including the empty
     * cases, to avoid showing the previous item's data.
     */
    fun bind(item: AddressableInfo, listener: AddressableClickListener) {

      val onLongClickListener = object : View.OnLongClickListener {
        override fun onLongClick(v: View): Boolean {
          listener.onAddressableLongClicked(item)
          return true
        }

      }

      // A cancel right after a down is treated as a long press
      val touchListener = object : View.OnTouchListener {
        // Returns false so the event still reaches the normal click and long-click handling. For
        // example, ACTION_DOWN followed by ACTION_CANCEL calls onAddressableLongClicked once, and
        // previousEvent then holds ACTION_CANCEL.
        override fun onTouch(view: View, event: MotionEvent): Boolean {
          if (event.action == MotionEvent.ACTION_CANCEL && previousEvent == MotionEvent.ACTION_DOWN) {
            listener.onAddressableLongClicked(item)
          }
          previousEvent = event.action
          return false
        }
      }

      // The same long-press handler is set on the row, the avatar and the name, and it is also
      // passed on to every contact button that is shown.
      itemView.setOnLongClickListener(onLongClickListener)
      itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setOnLongClickListener(onLongClickListener)
      itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName).setOnLongClickListener(onLongClickListener)
      if(Flags.isChromeBook) {
        itemView.setOnTouchListener(touchListener)
        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setOnTouchListener(touchListener)
        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName).setOnTouchListener(touchListener)
      }

      val presenceInfo = item.presenceInfo

      // A null presenceInfo or a null status hides the status icon and blanks the message, so a
      // recycled row keeps no old presence.
      if (presenceInfo?.status != null) {
        val status = presenceInfo.status.toUserStatus()

        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon)
            .setStatus(status, presenceInfo.isBusy)

        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoMessage).text =
            presenceInfo.message
      } else {
        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).hideStatus()
        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoMessage).text = ""
      }

      val addressable = item.addressable

      // Click listeners are set only when an addressable exists; the else branch drops those of
      // a recycled view's earlier item.
      if (addressable != null) {
        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName).text =
            addressable.commonName

        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setAvatar(addressable)

        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon)
            .setOnClickListener(object : View.OnClickListener {
              override fun onClick(view: View) {
                listener.onAddressableClicked(addressable)
              }
            })

        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName)
            .setOnClickListener(object : View.OnClickListener {
              override fun onClick(view: View) {
                listener.onAddressableClicked(addressable)
              }
            })
      } else {
        // With no addressable, the row shows a blank name, a placeholder avatar and the generic
        // avatar description.
        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName).text = ""
        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon)
            .setAvatar(R.drawable.ic_help_grey)
        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).contentDescription =
            itemView.context.getString(R.string.description_avatar)
        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setOnClickListener(null)
        itemView.findViewById<TextView>(R.id.tvListItemAddressableInfoCommonName).setOnClickListener(null)
      }

      // A null addressable hides all four buttons, because initAddressableContactButton needs it
      // to be non-null.
      initButtons(addressable, listener, onLongClickListener)
    }


    /**
     * Runs the same setup for call, chat, SMS and calendar in turn. listener1 is the row's
     * long-press handler, so holding a button triggers the same long-press action as the row.
     */
    private fun initButtons(
        addressableReference: AddressableReference?,
        listener: AddressableClickListener,
        listener1: View.OnLongClickListener
    ) {
      val callButton: ImageView = itemView.findViewById(R.id.ivListItemAddressableInfoCall)
      initAddressableContactButton(
          callButton,
          Feature.CALL,
          addressableReference,
          listener,
          listener1
      )

      val chatButton: ImageView = itemView.findViewById(R.id.ivListItemAddressableInfoChat)
      initAddressableContactButton(
          chatButton,
          Feature.CHAT,
          addressableReference,
          listener,
          listener1
      )

      val smsButton: ImageView = itemView.findViewById(R.id.ivListItemAddressableInfoSMS)
      initAddressableContactButton(
          smsButton,
          Feature.SMS,
          addressableReference,
          listener,
          listener1
      )

      val calendarButton: ImageView = itemView.findViewById(R.id.ivListItemAddressableInfoCalendar)
      initAddressableContactButton(
          calendarButton,
          Feature.CALENDAR,
          addressableReference,
          listener,
          listener1
      )
    }

    /**
     * The button is visible only when the feature is available in capabilityPrefs and addressable
     * is non-null; otherwise it becomes GONE. For example, with CALL available and an addressable
     * present, the call button shows, and tapping it calls onCallClicked.
     */
    private fun initAddressableContactButton(
        contactButton: View,
        feature: Feature,
        addressable: AddressableReference?,
        listener: AddressableClickListener,
        listener1: View.OnLongClickListener
    ) {

      if (feature.isAvailable(capabilityPrefs) && addressable != null) {
        contactButton.visibility = View.VISIBLE
        contactButton.setOnLongClickListener(listener1)
        contactButton.setOnClickListener(object : View.OnClickListener {
          override fun onClick(view: View?) {

            // The handler picks the action from the tapped view's id, not from feature, so one
            // object type serves all four buttons. A null view or an id not listed does nothing.
            val buttonId: Int? = view?.id

            when (buttonId) {
              R.id.ivListItemAddressableInfoCall -> {
                listener.onCallClicked(addressable)
              }
              R.id.ivListItemAddressableInfoChat -> {
                listener.onChatClicked(addressable)
              }
              R.id.ivListItemAddressableInfoSMS -> {
                listener.onSmsClicked(addressable)
              }
              R.id.ivListItemAddressableInfoCalendar -> {
                listener.onCalendarClicked(addressable)
              }
            }
          }

        })
      } else {
        contactButton.visibility = View.GONE
      }
    }

  }

}
