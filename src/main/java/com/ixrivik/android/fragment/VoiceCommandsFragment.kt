/*
 * Shows a list of example voice command phrases and a checkbox that turns the showing of voice
 * commands on or off. In onActivityCreated the list is rebuilt from string resources, wrapped in a
 * VoiceCommandsAdapter and attached to the RecyclerView. The checkbox is first set from
 * preferences and then writes changes back, asking the host activity to re-check whether voice
 * commands should show. Some phrases come from langUtils' English lookup while most titles use the
 * current locale's strings. On a Chromebook a back button is shown that navigates up in the
 * right-hand fragment container.
 */
package com.ixrivik.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.navigation.findNavController
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixrivik.android.R
import com.ixrivik.android.activity.MainActivity
import com.ixrivik.android.adapter.VoiceCommandsAdapter
import com.ixrivik.android.model.VoiceCommands
import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.LangUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.ArrayList

/**
 * The checkbox listener casts the host activity to MainActivity, so this fragment must be hosted
 * by that activity.
 */
class VoiceCommandsFragment : BaseFragment(), KoinComponent {

    /**
     * Stays null until onActivityCreated builds it around listObjects.
     */
    var voiceCommandsAdapter: VoiceCommandsAdapter? = null
    /**
     * Cleared and refilled on each onActivityCreated, so a recreated view shows each entry once.
     */
    var listObjects: MutableList<VoiceCommands> = ArrayList()
    /**
     * Both dependencies are resolved lazily by Koin on first access.
     */
    val prefs: IxrivikPreferences by inject()
    val langUtils: LangUtils by inject()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.voice_commands_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val mLayoutManager = LinearLayoutManager(activity)
        listObjects.clear()
        // Must run before the adapter is built, since the adapter is given listObjects and shows
        // whatever it holds; this adds ten entries.
        createVoiceCommandsList()
        voiceCommandsAdapter = VoiceCommandsAdapter(listObjects)
        requireView().findViewById<RecyclerView>(R.id.voice_commands_list).layoutManager =
            mLayoutManager
        requireView().findViewById<RecyclerView>(R.id.voice_commands_list).itemAnimator =
            DefaultItemAnimator()
        requireView().findViewById<RecyclerView>(R.id.voice_commands_list).adapter =
            voiceCommandsAdapter
        voiceCommandsAdapter?.notifyDataSetChanged()

        val cb = requireView().findViewById<CheckBox>(R.id.set_voice_commands)
        // The saved value is applied before the listener is attached, so this initial sync neither
        // writes preferences nor calls the activity.
        cb.isChecked = prefs.showVoiceCommands
        // Each toggle saves the new state first and then asks MainActivity to re-check, so the
        // activity reads the updated preference.
        requireView().findViewById<CheckBox>(R.id.set_voice_commands)
            .setOnCheckedChangeListener { buttonView, isChecked ->
                prefs.showVoiceCommands = isChecked
                (activity as MainActivity).checkToShowVoiceCommands()
            }
        // Off a Chromebook the back button keeps whatever visibility the layout gives it and gets
        // no click handler.
        if (Flags.isChromeBook) {
            requireView().findViewById<TextView>(R.id.back_button).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.back_button).setOnClickListener {
                // The safe calls make this a no-op when the fragment is no longer attached to an
                // activity.
                activity?.findNavController(R.id.activity_right_fragment_container)?.navigateUp()
            }
        }
    }

    /**
     * Each entry pairs a title with an example text in which alternative phrasings sit on separate
     * lines joined by a newline and "<user>" marks where a contact name goes.
     */
    private fun createVoiceCommandsList() {
        // The first phrasing comes from the English lookup while "ring" and "dial" use the current
        // locale.
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.call).capitalize(),
                langUtils.getEnglishString(
                    activity as Context,
                    R.string.call
                ) + " <user>\n" + requireActivity().getString(
                    R.string.ring
                ) + " <user>\n" + requireActivity().getString(R.string.dial) + "<user>"
            )
        )
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.chat).capitalize(),
                requireActivity().getString(R.string.chat) + " <user>\n" + requireActivity().getString(
                    R.string.chat_with
                ) + " <user>"
            )
        )
        // The SMS title is fully uppercased instead of only capitalized like the other titles.
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.sms).toUpperCase(),
                requireActivity().getString(R.string.sms) + " <user>\n" + requireActivity().getString(
                    R.string.sms_to
                ) + " <user>"
            )
        )
        // The first calendar phrasing comes from the English lookup and the "of" form from the
        // current locale.
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.calendar).capitalize(),
                langUtils.getEnglishString(activity as Context, R.string.calendar) + " <user>\n" + requireActivity().getString(
                    R.string.calendar_of
                ) + " <user>"
            )
        )
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.account).capitalize(),
                requireActivity().getString(R.string.account) + " <user>\n" + requireActivity().getString(
                    R.string.account_of
                ) + "< user>"
            )
        )
        // Cancel, more and back each show one English word lowercased, with the localized word
        // capitalized as the title.
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.cancel).capitalize(),
                langUtils.getEnglishString(activity as Context, R.string.cancel).toLowerCase()
            )
        )
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.more).capitalize(),
                langUtils.getEnglishString(activity as Context, R.string.more).toLowerCase()
            )
        )
        listObjects.add(
            VoiceCommands(
                requireActivity().getString(R.string.back).capitalize(),
                langUtils.getEnglishString(activity as Context, R.string.back).toLowerCase()
            )
        )
        // The title comes from the English lookup; the example gives cardinals one to five on the
        // first line and ordinals first to fifth on the second, separated by " / ".
        listObjects.add(
            VoiceCommands(
                langUtils.getEnglishString(activity as Context, R.string.select_number).capitalize(),
                requireActivity().getString(R.string.one) + " / " + requireActivity().getString(R.string.two) + " / " + requireActivity().getString(
                    R.string.three
                ) + " / " + requireActivity().getString(R.string.four) + " / " +
                        requireActivity().getString(R.string.five) + "\n" +
                        requireActivity().getString(R.string.first) + " / " + requireActivity().getString(
                    R.string.second
                ) + " / " +
                        requireActivity().getString(R.string.third) + " / " + requireActivity().getString(
                    R.string.fourth
                ) + " / " + requireActivity().getString(R.string.fifth)
            )
        )
        // This title is a literal rather than a resource, and the example spells a name letter by
        // letter with the word SPACE between its parts.
        listObjects.add(
            VoiceCommands(
                "Space",
                requireActivity().getString(R.string.space_example) + "\n" + requireActivity().getString(
                    R.string.example
                ) + " " + requireActivity().getString(R.string.call) + " J O H N  SPACE  S M I T H"
            )
        )
    }
}
