/*
 * Shows a mixed list of TelecomInfo entries, with one layout and view holder class per
 * TelecomInfoType. getItemViewType turns each entry's type into its enum ordinal.
 * onCreateViewHolder maps that ordinal back to a holder and layout. onBindViewHolder binds the
 * item and then wires the actions for its type. A new enum constant needs a branch in both
 * methods: without one in onCreateViewHolder creation throws, and without one in onBindViewHolder
 * its row gets no actions.
 */
package com.ixrivik.android.recycler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.ixrivik.android.R
import com.ixrivik.android.interfaces.EmailComposerListener
import com.ixrivik.android.interfaces.MessageListener
import com.ixrivik.android.model.TelecomInfo
import com.ixrivik.android.recycler.viewholder.telecom.BaseTelecomInfoViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.EmploymentViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.OrganisationViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.PrivatePersonViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.ShowColleaguesViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.ShowEmployeesViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.ShowHadContactWithViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.UnknownAddressableViewHolder
import com.ixrivik.android.recycler.viewholder.telecom.X1ObjectViewHolder
import com.ixrivik.restclient.model.Addressable

/**
 * The addressable is used only by employee rows. The listeners and activity go to the other detail
 * rows, and the three show-list rows get only the activity.
 */
class TelecomInfoContentAdapter(
    private val items: List<TelecomInfo>,
    private val addressable: Addressable,
    private val emailComposerListener: EmailComposerListener,
    private val messageListener: MessageListener,
    private val activity: FragmentActivity
) : RecyclerView.Adapter<BaseTelecomInfoViewHolder<*>>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Example: a hadContact item yields hadContact.ordinal, which onCreateViewHolder compares
        // with the same expression, so the two methods agree even if the enum is reordered.
        return items[position].type.ordinal
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): BaseTelecomInfoViewHolder<*> {
        // A viewType with no branch reaches the else and throws IllegalArgumentException, so an
        // unmapped enum constant fails when its first row is displayed.
        return when {
            viewType == TelecomInfo.TelecomInfoType.organisation.ordinal -> {
                OrganisationViewHolder(inflate(parent, R.layout.organisation_info))
            }

            viewType == TelecomInfo.TelecomInfoType.unknownAddressable.ordinal -> {
                UnknownAddressableViewHolder(inflate(parent, R.layout.unknown_addressable_info))
            }

            viewType == TelecomInfo.TelecomInfoType.x1Object.ordinal -> {
                X1ObjectViewHolder(inflate(parent, R.layout.x1_object_info))
            }

            viewType == TelecomInfo.TelecomInfoType.employee.ordinal -> {
                EmploymentViewHolder(inflate(parent, R.layout.employment))
            }

            viewType == TelecomInfo.TelecomInfoType.privatePerson.ordinal -> {
                PrivatePersonViewHolder(inflate(parent, R.layout.private_person))
            }

            viewType == TelecomInfo.TelecomInfoType.colleagues.ordinal -> {
                ShowColleaguesViewHolder(inflate(parent, R.layout.colleagues))
            }

            viewType == TelecomInfo.TelecomInfoType.companyEmployees.ordinal -> {
                ShowEmployeesViewHolder(inflate(parent, R.layout.company_employees))
            }

            viewType == TelecomInfo.TelecomInfoType.hadContact.ordinal -> {
                ShowHadContactWithViewHolder(inflate(parent, R.layout.had_contact_with))
            }

            else -> throw IllegalArgumentException("Unsupported view type = $viewType")
        }
    }

    private fun inflate(parent: ViewGroup, layoutToInflate: Int): View {
        // attachToRoot is false because RecyclerView attaches the row itself, while parent still
        // supplies the layout params.
        return LayoutInflater.from(parent.context).inflate(layoutToInflate, parent, false)
    }

    override fun onBindViewHolder(holder: BaseTelecomInfoViewHolder<*>, position: Int) {
        val item = items[position]
        // Shared binding runs first for every row; the calls below add type-specific actions on
        // top of it.
        holder.bind(item)
        when (item.type) {
            // Each cast assumes onCreateViewHolder built the matching holder for this type; if the
            // two mappings drift apart, the cast throws ClassCastException.
            TelecomInfo.TelecomInfoType.organisation -> {
                (holder as OrganisationViewHolder).apply {
                    addTelecomInfo(emailComposerListener, messageListener, activity)
                }
            }

            TelecomInfo.TelecomInfoType.unknownAddressable -> {
                (holder as UnknownAddressableViewHolder).apply {
                    addTelecomInfo(emailComposerListener, messageListener, activity)
                }
            }

            TelecomInfo.TelecomInfoType.x1Object -> {
                (holder as X1ObjectViewHolder).apply {
                    addTelecomInfo(emailComposerListener, messageListener, activity)
                }
            }

            TelecomInfo.TelecomInfoType.employee -> {
                // After this statement holder is smart-cast to EmploymentViewHolder. This is the
                // only row that also receives the addressable.
                holder as EmploymentViewHolder

                holder.addEmployeeInfo(
                    addressable, emailComposerListener, messageListener, activity
                )

            }

            TelecomInfo.TelecomInfoType.privatePerson -> {
                (holder as PrivatePersonViewHolder).apply {
                    addTelecomInfo(emailComposerListener, messageListener, activity)
                }
            }

            // The three show-list rows receive only the activity, with no email or message
            // listeners.
            TelecomInfo.TelecomInfoType.colleagues -> {
                (holder as ShowColleaguesViewHolder).apply {
                    setClickListeners(activity)
                }
            }

            TelecomInfo.TelecomInfoType.companyEmployees -> {
                (holder as ShowEmployeesViewHolder).apply {
                    setClickListeners(activity)
                }
            }

            TelecomInfo.TelecomInfoType.hadContact -> {
                (holder as ShowHadContactWithViewHolder).apply {
                    setClickListeners(activity)
                }
            }
        }
    }

}
