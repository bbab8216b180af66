package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import com.ixrivik.android.R
import com.ixrivik.android.avatar.AvatarDataSource
import com.makeramen.roundedimageview.RoundedImageView
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.UserStatus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Round avatar of an addressable with a small presence status icon in its bottom corner.
 */
class AvatarWithStatusIcon @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
        FrameLayout(context, attrs), KoinComponent {

    val avatarDataSource: AvatarDataSource by inject()

    private val avatarView = RoundedImageView(context).apply {
        isOval = true
        scaleType = ImageView.ScaleType.CENTER_CROP
    }

    private val statusView = ImageView(context)

    init {
        addView(avatarView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        val statusSize = (STATUS_ICON_SIZE_DP * resources.displayMetrics.density).toInt()
        addView(statusView, LayoutParams(statusSize, statusSize, Gravity.BOTTOM or Gravity.END))
        statusView.visibility = GONE
    }

    /**
     * Shows the avatar of the addressable, or the unknown person image when there is none.
     */
    fun setAvatar(addressableReference: AddressableReference?) {
        if (addressableReference == null) {
            setAvatar(R.drawable.unknown_person)
        } else {
            avatarDataSource.displayAvatar(avatarView, addressableReference)
        }
    }

    fun setAvatar(@DrawableRes drawableResId: Int) {
        avatarDataSource.displayAvatar(avatarView, drawableResId)
    }

    fun setImageResource(@DrawableRes drawableResId: Int) {
        avatarView.setImageResource(drawableResId)
    }

    /**
     * A busy user shows as not available; NO_STATUS hides the icon.
     */
    fun setStatus(userStatus: UserStatus, isBusy: Boolean) {
        val icon = if (isBusy) R.drawable.ic_square_not_available else getStatusIcon(userStatus)
        if (icon == 0) {
            hideStatus()
        } else {
            statusView.setImageResource(icon)
            statusView.visibility = VISIBLE
        }
    }

    fun setStatus(addressableReference: AddressableReference) {
        val presenceInfo = addressableReference.presenceInfo
        if (presenceInfo != null && addressableReference.hasStatus()) {
            setStatus(presenceInfo.status.toUserStatus(), presenceInfo.isBusy)
        } else {
            hideStatus()
        }
    }

    fun hideStatus() {
        statusView.visibility = GONE
    }

    /**
     * Shows the avatar as a square of the given size instead of a circle.
     */
    fun removeRoundnessAvatar(@DimenRes sizeResId: Int) {
        avatarView.isOval = false
        avatarView.cornerRadius = 0f
        val size = resources.getDimensionPixelSize(sizeResId)
        avatarView.layoutParams = LayoutParams(size, size)
    }

    private fun getStatusIcon(userStatus: UserStatus): Int = when (userStatus) {
        UserStatus.AVAILABLE -> R.drawable.ic_square_available
        UserStatus.AT_APPOINTMENT -> R.drawable.ic_square_appointment
        UserStatus.UNAVAILABLE -> R.drawable.ic_square_not_available
        UserStatus.DONT_DISTURB -> R.drawable.ic_square_dnd
        UserStatus.SHORT_OUT_OF_OFFICE -> R.drawable.ic_square_short_out_of_office
        UserStatus.LONG_OUT_OF_OFFICE -> R.drawable.ic_square_long_out_of_office
        UserStatus.AUTOMATIC -> R.drawable.ic_square_login_status
        else -> 0
    }

    companion object {
        private const val STATUS_ICON_SIZE_DP = 14
    }
}
