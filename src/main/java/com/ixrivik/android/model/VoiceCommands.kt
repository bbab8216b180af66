package com.ixrivik.android.model

/**
 * One row of the voice commands help: the [command] and the spoken [options] for it.
 */
data class VoiceCommands(val command: String, val options: String)
