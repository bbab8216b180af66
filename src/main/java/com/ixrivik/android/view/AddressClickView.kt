/*
 * Displays a delivery address in a text view that starts hidden and, once initialised, opens a map
 * app when tapped. init sets the text, the click handler and the visibility. A tap builds a geo
 * search URI and hands it to the Uri overload, which launches it and logs an analytics event.
 */
package com.ixrivik.android.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.ixrivik.android.util.analytics.AnalyticsEvent
import com.ixrivik.android.util.analytics.IxrivikAnalytics
import com.ixrivik.restclient.model.DeliveryAddress
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class AddressClickView @JvmOverloads constructor(context: Context,
                                                 attrs: AttributeSet? = null,
                                                 defStyleAttr: Int = 0) :
        AppCompatTextView(context, attrs, defStyleAttr), KoinComponent {

    val ixrivikAnalytics: IxrivikAnalytics by inject()

    init {
        // The view stays hidden if init gets a null or empty address, and a later such call leaves
        // the earlier text and visibility unchanged.
        visibility = View.GONE
    }

    fun init(activity: Activity, deliveryAddress: DeliveryAddress?) {
        if (deliveryAddress == null) {
            return
        }

        val address = deliveryAddress.toString()

        if (address.isEmpty()) {
            return
        }

        text = address

        setOnClickListener { openGoogleMaps(activity, address) }

        visibility = View.VISIBLE
    }

    private fun openGoogleMaps(activity: Activity, address: String) {
        val query = Uri.encode(address)
        // Zero coordinates together with a q parameter ask the map app to search for the text.
        val uri = Uri.parse("geo:0,0?q=$query")
        openGoogleMaps(activity, uri)
    }

    private fun openGoogleMaps(activity: Activity, latitude: Float, longitude: Float) {
        // An English locale keeps the decimal point the URI needs, e.g. 52.5 rather than 52,5.
        val uri = Uri.parse("geo:%f,%f".format(Locale.ENGLISH, latitude, longitude))
        openGoogleMaps(activity, uri)
    }

    private fun openGoogleMaps(activity: Activity, geoLocation: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = geoLocation

        // When no installed app handles the URI, the tap does nothing and no event is logged,
        // instead of startActivity failing.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
            ixrivikAnalytics.logEvent(AnalyticsEvent.SHOW_LOCATION_ON_MAP)
        }
    }
}
