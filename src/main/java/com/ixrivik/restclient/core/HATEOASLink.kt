package com.ixrivik.restclient.core

import com.ixrivik.restclient.RestLink
import java.io.UnsupportedEncodingException
import java.net.MalformedURLException
import java.net.URL
import java.net.URLEncoder

/**
 * HATEOAS link for REST API calls. HATEOAS includes:
 * <ul>
 * <li>The relation, i.e. if it is part of a 'more' or a 'create' action
 * <li>A method, e.g. GET, POST, DELETE, etc.
 * <li>The Web API command, e.g. calls
 * <li>The expected return status object
</ul> *
 *
 * @param rel       The relation, e.g. 'more' a value if we need to search for the next X records of a a larger dataset. Sometimes "self" is used to indicate that we are sending
 * a status back to the server.
 * @param href      The location, e.g. for the createCall call: 'users'
 * @param method    HTTP method including: GET, POST, DELETE
 */
class HATEOASLink(
    val rel: HATEOASRelation,
    var href: String,
    val method: HTTPMethod,
    val restLink: RestLink?
) : java.io.Serializable {
    /**
     * Set once this link has appended "?" to href; a href that already has a query string gets
     * "&" instead. The flag persists across calls.
     */
    private var firstParameterAddedToHref = false

    val url: URL @Throws(MalformedURLException::class) get() = URL(href)

    @Throws(UnsupportedEncodingException::class)
    fun addParametersToHref(urlParameters: Map<RequestOption?, String?>?) {

        // An empty or null map leaves href unchanged.
        if (urlParameters != null && urlParameters.isNotEmpty()) {
            val urlString = StringBuilder(href)
            for ((first, second) in urlParameters) {
                // A null key produces the literal text "null" as the parameter name. A null value
                // produces "name=" with nothing after it.
                val option = first?.name
                val encodedValue =
                    if (second != null) URLEncoder.encode(second, "UTF-8") else ""

                // The first parameter on this link gets "?" unless href already has a query string;
                // every other one gets "&". Example:
                // two calls with {a=1} and then {b=2} give href?a=1&b=2.
                if (!firstParameterAddedToHref && !href.contains('?')) {
                    firstParameterAddedToHref = true
                    urlString.append("?")
                } else {
                    urlString.append("&")
                }
                urlString.append(option).append("=").append(encodedValue)
            }

            href = urlString.toString()
        }
    }

    fun getFullApiLink(): String {
        return "$method $href"
    }

    override fun toString(): String {
        return "Link[${getFullApiLink()}]"
    }

}
