/*
 * Builds an OK-style dialog showing the app, API and server version strings from VersionPrefs,
 * plus the installed app's version code read from PackageManager. newInstance sets the layout and
 * title first; initContent then fills the views. The API version is shown in full only in develop
 * builds.
 */
package com.ixrivik.android.fragment.dialogs

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixrivik.android.R
import com.ixrivik.android.preferences.VersionPrefs
import com.ixrivik.android.util.MyBuildConfig
import org.koin.core.component.inject

/**
 * Shows the app, API and server versions
 */
class DialogAbout : DialogOk() {

	/**
	 * Koin's inject() resolves this lazily, on first access from initContent.
	 */
	val versionPrefs: VersionPrefs by inject()

	override fun initContent(view: ViewGroup): ViewGroup {
		super.initContent(view)
		view.findViewById<TextView>(R.id.dialog_about_app_version)!!.text = versionPrefs.appVersion
		val apiVersion = if (MyBuildConfig.isDevelop())
			versionPrefs.apiVersionFull
		else
			versionPrefs.apiVersion
		view.findViewById<TextView>(R.id.dialog_about_api_version)!!.text = apiVersion
		view.findViewById<TextView>(R.id.dialog_about_server_version)!!.text = versionPrefs.serverVersionFull

		val packageName = context?.packageName
		if (packageName != null) {
			try {
				val packageInfo = context?.packageManager?.getPackageInfo(packageName, 0)
				// longVersionCode exists from API 28 (P). Older devices read the deprecated int
				// versionCode.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					view.findViewById<TextView>(R.id.dialog_about_app_version_code)!!.text = packageInfo?.longVersionCode.toString()
				} else {
					@Suppress("DEPRECATION")
					view.findViewById<TextView>(R.id.dialog_about_app_version_code)!!.text = packageInfo?.versionCode.toString()
				}
			} catch (e: PackageManager.NameNotFoundException) {
				// If the package is not found, the lookup is tried once more with the int
				// versionCode. If that also throws, the version-code row is hidden.
				try {
					val packageInfo = context?.packageManager?.getPackageInfo(packageName, 0)
					@Suppress("DEPRECATION")
					view.findViewById<TextView>(R.id.dialog_about_app_version_code)!!.text = packageInfo?.versionCode.toString()
				} catch (e1: Exception) {
					view.findViewById<TextView>(R.id.dialog_about_app_version_code)!!.visibility = View.GONE
				}
			}
		} else {
			// With no attached context there is no package to query, so the row is hidden.
			view.findViewById<TextView>(R.id.dialog_about_app_version_code)!!.visibility = View.GONE
		}

		return view
	}

	companion object {
		fun newInstance(context: Context): DialogAbout {
			val dialog = DialogAbout()

			// initContent looks up this layout's TextViews with !!, so it throws if any id is
			// missing.
			dialog.setContentResource(R.layout.dialog_content_about)
			dialog.setTitle(context.getString(R.string.about))
			return dialog
		}
	}
}
