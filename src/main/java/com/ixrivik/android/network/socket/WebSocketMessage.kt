/*
 * Models the messages sent and received over the web socket as a sealed hierarchy. Outgoing
 * requests turn themselves into JSON, and incoming raw text is sorted into a chat notification, a
 * notification or a response. Request ids come from one counter shared by the whole process, so
 * they keep increasing across all requests.
 */
package com.ixrivik.android.network.socket

import android.os.Bundle
import com.ixrivik.android.util.logging.Log
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONException
import org.json.JSONObject

sealed class WebSocketMessage {
    data class Request(val id: Long, val method: String, val data: JSONObject) : WebSocketMessage() {
        fun toJson(): JSONObject {
            val result = JSONObject()
            result.put("id", id)
            result.put("request", method)
            result.put(
                "time",
                System.currentTimeMillis()
            )
            val dataJ = JSONObject()
            // Builds a new object for the payload so the request's own JSONObject is not the one
            // nested into the result.
            for (key in data.keys())
                dataJ.put(key, data[key])
            result.put("data", dataJ)
            return result
        }
    }

    data class Response(
        val id: Long,
        val timestampMs: Long,
        val data: String,
        val isOk: Boolean
    ) : WebSocketMessage()

    data class Notification(
        val id: Long,
        val timestampMs: Long,
        val type: String,
        val data: String
    ) : WebSocketMessage()

    data class ChatNotification(val oid: String, val type: String, val data: Bundle) : WebSocketMessage()

    companion object {
        /**
         * The counter starts at 0 and is incremented before use, so the first request gets id 1.
         */
        private val requestIdGenerator = AtomicLong()
        private const val TAG = "Message"

        fun newRequest(method: String, data: JSONObject): Request =
            Request(requestIdGenerator.incrementAndGet(), method, data)

        fun parseResponse(raw: String): WebSocketMessage? {
            Log.v(TAG, "parseResponse()::$raw")
            val json = try {
                JSONObject(raw)
            } catch (ex: JSONException) {
                Log.e(TAG, "parseResponse()::Invalid JSON: ${ex.message}")
                return null
            }

            // optLong gives 0 when "id" is absent.
            val id = json.optLong("id")
            // Falls back to the local time when the server sends no timestamp
            val timestampMs = json.optLong("_time", System.currentTimeMillis())

            // These fields are required here: getString and getJSONObject throw JSONException when
            // they are missing.
            if (json.optString("messageType") == "notification") {
                val oid = json.getString("oid")
                val type = json.getString("notificationType")
                val data = json.getJSONObject("notification").toBundle()
                return ChatNotification(oid, type, data)
            }
            // The order of checks matters. A message with both "type" and "error" becomes a
            // Notification. One with neither becomes a successful Response, and optString yields
            // "" if "data" is also missing.
            return when {
                json.has("type") ->
                    Notification(id, timestampMs, json.optString("type"), json.optString("data"))
                json.has("error") ->
                    Response(id, timestampMs, json.optString("error"), false)
                else ->
                    Response(id, timestampMs, json.optString("data"), true)
            }
        }
    }
}
