/*
 * Lists the parameter keys attached to analytics events, each constant carrying the string
 * actually sent.
 */
package com.ixrivik.android.util.analytics

enum class AnalyticsLabel(val value: String) {
    //server connection
    HOST_NAME("HostName"),
    PORT_NUMBER("PortNumber"),
    TENANT("Tenant"),

    //general
    SUCCESS("Success"),
    TEXT("text"),
    NUMBER("Number"),
    BOOLEAN("Boolean"),

    //push
    PUSH_MESSAGE_DELAY("PushMessageDelay"),

    //call
    TOTAL_DURATION("TotalDuration"),
    DIAL_CONFIRMATION("DialConfirmation"),
    /**
     * The key sent is "ContactCreationSuccess", not the constant name.
     */
    IXRIVIK_CONTACT_CREATION_RESULT("ContactCreationSuccess"),

    LINK("Link"),

    //request
    RESPONSE_CODE("ResponseCode"),
    CALL_TIME_API("CallTime"),
    CALL_TIME_APP("CallTimeApp"),
    CALL_TIME_FULL("CallTimeFull"),

    FAILED_AT_LOCATION("FailedAt"),

    APP_IN_BACKGROUND("InBackground"),

    VERSION_APP("AppVersion"),
    VERSION_API("ApiVersion"),
    VERSION_SERVER("ServerVersion");

    /**
     * True for labels whose values are sent as text. Every other label, such as PORT_NUMBER or
     * RESPONSE_CODE, returns false.
     */
    val isString: Boolean
        get() {
            when (this) {
                HOST_NAME, TENANT, TEXT, LINK, VERSION_APP, VERSION_SERVER, VERSION_API, IXRIVIK_CONTACT_CREATION_RESULT -> return true
                else -> return false
            }
        }
}
