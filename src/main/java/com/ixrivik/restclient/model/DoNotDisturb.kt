package com.ixrivik.restclient.model

import java.io.Serializable

/**
 * Do-not-disturb state of the user's device: true when active.
 */
class DoNotDisturb(val value: Boolean) : Serializable
