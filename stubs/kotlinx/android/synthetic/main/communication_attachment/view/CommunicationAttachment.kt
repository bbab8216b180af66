// Stand-in for Kotlin Android Extensions' synthetic view properties (kotlinx.android.synthetic), gone from Kotlin since 1.8.
package kotlinx.android.synthetic.main.communication_attachment.view

import android.view.View
import android.widget.ImageView
import com.ixrivik.android.R
import kotlinx.android.synthetic.SyntheticViews

val View.attachmentPreview
    get() = SyntheticViews.find<ImageView>(this, R.id.attachmentPreview)

val View.attachmentProgress
    get() = SyntheticViews.find<View>(this, R.id.attachmentProgress)
