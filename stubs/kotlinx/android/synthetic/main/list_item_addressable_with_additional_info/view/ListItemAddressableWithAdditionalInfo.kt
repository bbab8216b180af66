// Stand-in for Kotlin Android Extensions' synthetic view properties (kotlinx.android.synthetic), gone from Kotlin since 1.8.
package kotlinx.android.synthetic.main.list_item_addressable_with_additional_info.view

import android.view.View
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.view.AvatarWithStatusIcon
import kotlinx.android.synthetic.SyntheticViews

val View.avatarWithStatusIcon
    get() = SyntheticViews.find<AvatarWithStatusIcon>(this, R.id.avatarWithStatusIcon)

val View.addressableName
    get() = SyntheticViews.find<TextView>(this, R.id.addressableName)

val View.additionalInfo
    get() = SyntheticViews.find<TextView>(this, R.id.additionalInfo)
