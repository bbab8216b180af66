/*
 * Shows FirstStartupFragment as the only screen. When the user confirms, it marks first startup as
 * finished in preferences and opens the credentials activity.
 */
package com.ixrivik.android.activity

import android.os.Bundle
import com.ixrivik.android.R
import com.ixrivik.android.fragment.FirstStartupFragment

class FirstStartupActivity : BaseActivity(), FirstStartupFragment.FirstStartupFinishedListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_base)
        navigationManager.activateSingleFragment(this, FirstStartupFragment())
    }

    override fun onOkClicked() {
        finishFirstStartup()
    }

    private fun finishFirstStartup() {
        // The flag is saved before navigation starts.
        prefs.onFirstStartupFinished()
        navigationManager.startCredentialsActivity(this)
    }
}
