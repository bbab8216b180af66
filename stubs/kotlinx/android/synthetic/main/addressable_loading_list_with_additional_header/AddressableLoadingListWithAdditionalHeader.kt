// Stand-in for Kotlin Android Extensions' synthetic view properties (kotlinx.android.synthetic), gone from Kotlin since 1.8.
package kotlinx.android.synthetic.main.addressable_loading_list_with_additional_header

import androidx.fragment.app.Fragment
import com.ixrivik.android.R
import com.ixrivik.android.view.LoadingRecyclerView
import kotlinx.android.synthetic.SyntheticViews

val Fragment.rootIncLoading
    get() = SyntheticViews.find<LoadingRecyclerView>(this, R.id.rootIncLoading)
