/*
 * Base class for a button that acts on one function of an addressable; subclasses supply the
 * layout, the image view and the normal click action. The constructor calls initLayout, so a
 * subclass's initLayout runs before that subclass's own properties are initialised and must not
 * rely on them. initButton must be called once the data is known: it sets visibility from the
 * capability preferences, sets the dimmed state and wires both the frame and its image to one
 * handler that picks the disabled or normal action when clicked.
 */
package com.ixrivik.android.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.ixrivik.android.interfaces.IAddressableFunction
import com.ixrivik.android.preferences.CapabilityPrefs
import com.ixrivik.restclient.model.Addressable

/**
 * Button for one function on an addressable. It is hidden when the function is not available, and
 * shown dimmed when the function is disabled for the addressable; a click then runs the function's
 * disabled action instead of the function.
 */
abstract class DisableableButton<T : IAddressableFunction> @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Read at click time, so a later setDisabled changes what the next click does without rewiring
     * the listener.
     */
    private var isDisabled = false

    init {
        initLayout()
    }

    protected abstract fun initLayout()

    protected abstract fun getButtonImageView(): ImageView

    protected abstract fun onButtonClick(addressableFunction: T, addressable: Addressable, activity: FragmentActivity)

    fun initButton(addressableFunction: T, addressable: Addressable, activity: FragmentActivity, capabilityPrefs: CapabilityPrefs) {
        if (!addressableFunction.isAvailable(capabilityPrefs)) {
            // Returns before any listener is set, so a hidden button keeps whatever listener an
            // earlier call gave it.
            visibility = GONE
            return
        }
        visibility = VISIBLE
        setDisabled(addressableFunction.shouldBeDisabled(addressable))
        setOnClickListener {
            if (isDisabled) {
                addressableFunction.onDisabledAction(addressable, activity)
            } else {
                onButtonClick(addressableFunction, addressable, activity)
            }
        }
        // The image may take the touches itself (a floating action button does), so its clicks are
        // handed to this button.
        getButtonImageView().setOnClickListener { performClick() }
    }

    fun setDisabled(disabled: Boolean) {
        isDisabled = disabled
        getButtonImageView().alpha = if (disabled) DISABLED_ALPHA else 1f
    }

    companion object {
        private const val DISABLED_ALPHA = 0.3f
    }
}
