/*
 * Pairs an optional list payload with paging and HATEOAS link metadata. Meta is an inner class, so
 * each Meta belongs to the FullResponse whose constructor creates it.
 */
package com.ixrivik.restclient.model.response

import com.ixrivik.restclient.core.HATEOASLink
import com.ixrivik.restclient.core.RESTList
import java.io.Serializable

/**
 * Model used to hold Full Responses from the API.
 */
class FullResponse<R : List<Any?>> : Serializable {
    var data: R? = null
    val meta: Meta

    inner class Meta : Serializable {
        var paging: RESTList.Paging? = null
        var links: Array<HATEOASLink> = arrayOf()
    }

    constructor() {
        meta = Meta()
    }
}
