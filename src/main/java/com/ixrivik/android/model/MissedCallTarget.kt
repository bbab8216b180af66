/*
 * Models where a missed call goes: not answered, voicemail, a specific phone line, or an unchosen
 * other option, with a display label from toString. Equality and hashing use the type and the
 * fallback line's oid, never the context, so targets built from different contexts still compare
 * equal.
 */
package com.ixrivik.android.model

import android.content.Context
import com.ixrivik.android.R
import com.ixrivik.android.model.MissedCallTarget.MissedCallTargetType.*
import com.ixrivik.restclient.model.XCCPhoneLine

class MissedCallTarget(
    private val context: Context,
    val missedCallTargetType: MissedCallTargetType,
    val fallbackPhoneLine: XCCPhoneLine?
) {

    /**
     * Gives the label shown to the user; PHONE_LINE requires a non-null fallbackPhoneLine, since
     * the !! throws otherwise.
     */
    override fun toString(): String =
        when (missedCallTargetType) {
            DO_NOT_ANSWER -> context.getString (R.string.do_not_answer)
            VOICE_MAIL -> context.getString (R.string.voicemail)
            PHONE_LINE -> fallbackPhoneLine!!.commonName
            OTHER -> context.getString (R.string.choose_phone_line)
        }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as MissedCallTarget

        return missedCallTargetType == other.missedCallTargetType && isSamePhoneLine(other)
    }

    /**
     * Two null lines match, a null and a non-null line never match, and two lines match when their
     * oid is equal even if their other fields differ.
     */
    private fun isSamePhoneLine(that: MissedCallTarget): Boolean {

        val thisPhoneLine = fallbackPhoneLine
        val thatPhoneLine = that.fallbackPhoneLine

        return if (thisPhoneLine != null) thatPhoneLine != null && thisPhoneLine.oid == thatPhoneLine.oid
        else thatPhoneLine == null
    }

    override fun hashCode(): Int {
        var result = missedCallTargetType.hashCode()
        // Hashes the line's oid, matching equals, so equal targets keep equal hashes.
        result = 31 * result + (fallbackPhoneLine?.oid?.hashCode() ?: 0)
        return result
    }

    enum class MissedCallTargetType {
        DO_NOT_ANSWER, VOICE_MAIL, PHONE_LINE, OTHER
    }

    companion object {

        /**
         * These factories set no line; a PHONE_LINE target has no factory here and is built with
         * the constructor and a line.
         */
        fun newDoNotAnswer(context: Context) = MissedCallTarget(
            context,
            MissedCallTargetType.DO_NOT_ANSWER,
            fallbackPhoneLine = null
        )

        fun newVoiceMail(context: Context) = MissedCallTarget(
            context,
            MissedCallTargetType.VOICE_MAIL,
            fallbackPhoneLine = null
        )

        fun newOtherTarget(context: Context) = MissedCallTarget(
            context,
            MissedCallTargetType.OTHER,
            fallbackPhoneLine = null
        )
    }
}
