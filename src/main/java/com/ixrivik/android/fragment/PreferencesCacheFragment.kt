/*
 * Builds the cache settings screen, where each of two rows opens a confirmation dialog and, once
 * the user confirms, empties one cache. onCreateView inflates the layout, sets each row's title
 * and attaches an OnClearCacheClicked listener that holds that row's confirmation text. When OK is
 * pressed, the listener chooses which cache to clear from the id of the clicked view. The row ids
 * and the ids matched in onClick must therefore stay in step. Storage and the avatar source come
 * from Koin injection.
 */
package com.ixrivik.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.navigation.findNavController
import com.ixrivik.android.R
import com.ixrivik.android.avatar.AvatarDataSource
import com.ixrivik.android.fragment.dialogs.DialogOkCancel
import com.ixrivik.android.util.Flags
import com.ixrivik.android.util.storage.LogFile
import com.ixrivik.android.util.storage.SubDir
import com.ixrivik.android.util.storage.IxrivikStorage
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class PreferencesCacheFragment : BaseFragment(), KoinComponent {
  /**
   * The property is resolved lazily on first access, which here happens only inside a confirmed
   * dialog.
   */
  val ixrivikStorage: IxrivikStorage by inject()
  val avatarDataSource: AvatarDataSource by inject()

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    val view = inflater.inflate(R.layout.detail_preferences_cache, container, false)

    // Avatar images
    view.findViewById<View>(R.id.prefAvatarCache).apply {
      // Inside apply, the unqualified findViewById searches only this row, not the whole layout,
      // so both rows can reuse the same title id.
      val avatarCacheTitle = findViewById<TextView>(R.id.title)
      avatarCacheTitle.text = getString(R.string.prefs_title_clear_avatar_cache)
      view.findViewById<View>(R.id.prefAvatarCache).setOnClickListener(
        OnClearCacheClicked(R.string.dialog_cache_clear_avatars_confirm)
      )
    }

    // Attachments
    view.findViewById<View>(R.id.prefAttachmentCache).apply {
      val avatarCacheTitle = findViewById<TextView>(R.id.title)
      avatarCacheTitle.text = getString(R.string.prefs_title_clear_attachment_cache)
      view.findViewById<View>(R.id.prefAttachmentCache).setOnClickListener(
        OnClearCacheClicked(R.string.dialog_cache_clear_attachments_confirm)
      )
    }

    // The back button is made visible and wired only on ChromeBook. Otherwise it is left as the
    // layout defines it.
    if (Flags.isChromeBook) {
      view.findViewById<TextView>(R.id.back_button).apply {
        visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.back_button).setOnClickListener {
          // If the fragment has no activity, the safe call skips navigation instead of failing.
          activity?.findNavController(R.id.activity_right_fragment_container)?.navigateUp()
        }
      }
    }

    return view
  }

  private inner class OnClearCacheClicked(stringResId: Int) : View.OnClickListener {
    /**
     * The message is resolved once, when the listener is built in onCreateView while the fragment
     * is attached.
     */
    private val dialogConfirmMessage = getString(stringResId)
    override fun onClick(v: View?) {
      DialogOkCancel.newInstance(requireContext(), dialogConfirmMessage)
        .setOkClickListener {
          // v is the row the listener was attached to, so its id selects which cache to clear. A
          // null or unmatched id clears nothing.
          when (v?.id) {
            R.id.prefAvatarCache ->  avatarDataSource.clearMemory()
            R.id.prefAttachmentCache -> ixrivikStorage.deleteDirectory(SubDir.ATTACHMENTS)
            R.id.prefIxrivikLogCache ->  LogFile.cleanAllLogFile(requireContext())
          }
        }
        .show(activity)
    }
  }
}
