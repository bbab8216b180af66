/*
 * Compares the generated build type name, ignoring case, against three fixed names.
 */
package com.ixrivik.android.util

import com.ixrivik.android.BuildConfig

object MyBuildConfig {

	/**
	 * Checks of the current build type.
	 */
	fun isRelease()	: Boolean	= BuildConfig.BUILD_TYPE.equals("release", ignoreCase = true)
	fun isDemo()	: Boolean	= BuildConfig.BUILD_TYPE.equals("demo", ignoreCase = true)
	/**
	 * The "debug" build type counts as develop.
	 */
	fun isDevelop()	: Boolean	= BuildConfig.BUILD_TYPE.equals("debug", ignoreCase = true)

}
