/*
 * Two constants with no fields, told apart only by name and ordinal; the enum sends no request
 * itself.
 */
package com.ixrivik.restclient

/**
 * The REST calls that are still made through a HATEOASLink instead of Retrofit.
 */
enum class RestLink {
    UPLOAD_FILE,
    COMMUNICATION_AUDIO_GET
}
