/*
 * Shows search results as RecyclerView rows, each with a label, an avatar, and an optional line
 * for company name and keywords. onCreateViewHolder inflates the row layout, and onBindViewHolder
 * passes the item and both listeners to the view holder's bind. bind first hides the extra views,
 * then sets the label text according to the item's oid. It then sets the avatar, and finally the
 * status, company name and keywords from the item's addressable reference. The search input is
 * read from the SearchInputListener on each bind, so highlighting matches the input at the moment
 * the row is bound.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.model.SpecialIxrivikSearchReference
import com.ixrivik.android.model.SpecialIxrivikSearchReference.SpecialOidValue
import com.ixrivik.android.model.IxrivikObjectReference
import com.ixrivik.android.util.conversion.StringFormatter
import com.ixrivik.android.util.display.TextHighlighter
import com.ixrivik.android.view.AvatarWithStatusIcon
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.IxrivikObjectType
import java.util.Locale
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class SearchResultContentAdapter(
        private val items: List<IxrivikObjectReference>,
        private val searchInputListener: SearchInputListener?,
        private val searchResultClickListener: SearchResultClickListener?)
    : RecyclerView.Adapter<SearchResultContentAdapter.SearchResultViewHolder>(), KoinComponent {

    /**
     * Injected through Koin and used only to join the remaining keywords into one readable line in
     * setKeywords.
     */
    val stringFormatter: StringFormatter by inject()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchResultViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_ixrivik_object_reference, parent, false)
        return SearchResultViewHolder(view)
    }

    override fun onBindViewHolder(holder: SearchResultViewHolder, position: Int) {
        // Positions at or beyond the list size are ignored. Since getItemCount returns items.size,
        // this only matters if the adapter is asked for a position outside that range.
        if (position < items.size) {
            holder.bind(items[position], searchInputListener, searchResultClickListener)
        }
    }

    override fun getItemCount() = items.size

    inner class SearchResultViewHolder(rootView: View) : RecyclerView.ViewHolder(rootView) {

        /**
         * Created once per holder with the row's context and highlight colour, then reused for
         * every item this holder binds.
         */
        private val textHighlighter: TextHighlighter = TextHighlighter(itemView.context, R.color.text_highlight_blue)

        fun bind(item: IxrivikObjectReference, searchInputListener: SearchInputListener?, searchResultClickListener: SearchResultClickListener?) {
            // Holders are recycled, so the extra container is hidden first. setCompanyName and
            // setKeywords make their views visible again only when they have something to show.
            resetViews()

            // A missing listener or a null input both become an empty string, which is the text
            // handed to the highlighter.
            val searchInputValue = searchInputListener?.getSearchInput() ?: ""

            // The listener is replaced on every bind so the lambda captures the current item. When
            // no click listener was given, clicks do nothing.
            itemView.setOnClickListener {
                searchResultClickListener?.onItemClicked(item)
            }

            // The size goes back to 15 before the oid branch because the ADD branch raises it to
            // 18. Without this step, a recycled ADD row would keep the larger text.
            itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel).textSize = 15F
            val oid = item.oid
            val label = item.label
            // The oid string is compared with the names of the SpecialOidValue constants. Any
            // other oid is treated as an ordinary result, and the search input is highlighted
            // inside its label.
            when (oid) {
                // The label is inserted into the call_x format string, and the label part of the
                // result is highlighted.
                SpecialOidValue.CALL.name -> {
                    val baseString: String = itemView.context.getString(R.string.call_x)
                    itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel)
                            .setTextWithHighlightedTextInStringFormat(label, baseString)
                    itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel)
                            .setBackgroundColor(itemView.context.getColor(R.color.transparent))
                }
                // A reference with this oid must be a SpecialIxrivikSearchReference, otherwise the
                // cast throws ClassCastException. The text is its name followed by the label in
                // parentheses.
                SpecialOidValue.PRIVATE_CONTACT.name -> itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel).text =
                        "${(item as SpecialIxrivikSearchReference).name} (${item.label})"
                SpecialOidValue.ADD.name -> {
                    val baseString: String = itemView.context.getString(R.string.add_x)
                    itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel)
                            .setTextWithHighlightedTextInStringFormat(label, baseString)
                    itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel)
                            .textSize = 18F
                }
                // The label is shown as it is, with no highlighting.
                SpecialOidValue.MY_CALENDAR.name -> {
                    itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel).text = label
                }
                else -> textHighlighter.showTextHighLighted(itemView.findViewById<TextView>(R.id.tvListItemSearchObjectLabel), label, searchInputValue)
            }

            item.setAvatar()

            item.setOptionalFields(label, searchInputValue)
        }

        private fun resetViews() {
            itemView.findViewById<ConstraintLayout>(R.id.searchObjectExtraInfoContainer)
                    .visibility = GONE
            itemView.findViewById<TextView>(R.id.tvListItemSearchObjectExtra)
                    .visibility = INVISIBLE
            itemView.findViewById<TextView>(R.id.searchKeywords)
                    .visibility = INVISIBLE
        }

        /**
         * For example, a format of "Add %s" with the label "Sales" gives "Add Sales", and then
         * "Sales" is highlighted within it.
         */
        private fun TextView.setTextWithHighlightedTextInStringFormat(textToHighlight: String, stringToFormat: String) {
            val formattedText = String.format(stringToFormat, textToHighlight)
            textHighlighter.showTextHighLighted(this, formattedText, textToHighlight)
        }

        /**
         * Special references take their icon from their own iconResId. All other references are
         * handled by object type.
         */
        private fun IxrivikObjectReference.setAvatar() {
            when (this) {
                is SpecialIxrivikSearchReference -> {
                    val resId = iconResId
                    itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setImageResource(resId)
                }
                else -> when (ixrivikObjectType) {
                    // These three types hand their addressable reference, which may be null, to
                    // the avatar view to draw.
                    IxrivikObjectType.Person,
                    IxrivikObjectType.Organisation,
                    IxrivikObjectType.X1Object -> {
                        val reference: AddressableReference? = addressableReference
                        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setAvatar(reference)
                    }
                    // Wallboard entries get a fixed device-hub icon and a matching accessibility
                    // description.
                    IxrivikObjectType.XCCWallboardEntry -> {
                        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setAvatar(R.drawable.ic_device_hub_grey)
                        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).contentDescription =
                                itemView.context.getString(R.string.description_avatar_wallboard)
                    }
                    else -> {
                        // Any other type falls back to a help icon with the generic avatar
                        // description.
                        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setAvatar(R.drawable.ic_help_grey)
                        itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).contentDescription =
                                itemView.context.getString(R.string.description_avatar)
                    }
                }
            }
        }

        /**
         * Without an addressable reference the status, company and keywords stay as resetViews
         * left them. Company and keywords also need the AddressableSearchReference subtype.
         */
        private fun IxrivikObjectReference.setOptionalFields(label: String, searchInputValue: String) {
            val addressableSearchReference = this.addressableReference
            addressableSearchReference?.let { addressableReference ->
                itemView.findViewById<AvatarWithStatusIcon>(R.id.avatarWithStatusIcon).setStatus(addressableReference)
                if (addressableReference is AddressableSearchReference) {
                    itemView.setCompanyName(addressableReference)
                    itemView.setKeywords(addressableReference, label, searchInputValue)
                }
            }
        }

        private fun View.setCompanyName(addressableSearchReference: AddressableSearchReference) {
            val primaryOrgName = addressableSearchReference.primaryOrganisationName
            // An empty organisation name leaves the extra text hidden.
            if (primaryOrgName.isNotEmpty()) {
                findViewById<TextView>(R.id.tvListItemSearchObjectExtra).text = primaryOrgName
                findViewById<TextView>(R.id.tvListItemSearchObjectExtra).visibility = VISIBLE
                findViewById<ConstraintLayout>(R.id.searchObjectExtraInfoContainer).visibility = VISIBLE
            }
        }

        private fun View.setKeywords(addressableSearchReference: AddressableSearchReference, label: String, searchInputValue: String) {
            val keywordsWithoutLabel: List<String> = getKeywordsWithoutLabel(addressableSearchReference, label)
            // The keyword line appears only if at least one keyword survives the filter against
            // the label.
            if (keywordsWithoutLabel.isNotEmpty()) {
                val joinedKeywords = stringFormatter.joinStringListToReadableTextWithCommas(keywordsWithoutLabel)
                textHighlighter.setHighlightedTextForEachString(
                        findViewById<TextView>(R.id.searchKeywords),
                        joinedKeywords, searchInputValue, keywordsWithoutLabel, 2)
                findViewById<TextView>(R.id.searchKeywords).visibility = VISIBLE
                findViewById<ConstraintLayout>(R.id.searchObjectExtraInfoContainer).visibility = VISIBLE
            }
        }

        /**
         * A keyword is dropped when the lowercased label contains it as a substring. For example,
         * the label "Sales Team" with the keywords ["sales", "billing", "ale"] keeps only
         * ["billing"]. Locale.ROOT keeps the lowercasing independent of the device language.
         */
        private fun getKeywordsWithoutLabel(addressableSearchReference: AddressableSearchReference, label: String): MutableList<String> {
            val keywordsWithoutLabel = mutableListOf<String>()
            addressableSearchReference.keywords.forEach {
                val hasDuplicate = label.lowercase(Locale.ROOT).contains(it.lowercase(Locale.ROOT))
                if (!hasDuplicate) {
                    keywordsWithoutLabel.add(it)
                }
            }
            return keywordsWithoutLabel
        }
    }

    interface SearchInputListener {
        /**
         * A null return is treated as an empty search input when highlighting.
         */
        fun getSearchInput(): String?
    }

    interface SearchResultClickListener {
        /**
         * Called with the item that was bound to the tapped row.
         */
        fun onItemClicked(item: IxrivikObjectReference)
    }
}
