/*
 * Wraps an IWallboardApiService and subscribes every call on the RxJava io scheduler. Both list
 * methods empty a null data list, flatten it, convert each entry's wallboardItem through
 * WallboardApiUtils and collect the results back into one list. The single-wallboard and
 * statistics calls convert the one wallboardItem of their response. addWallboard and
 * removeWallboard pass the api Completable through unchanged.
 */
package com.ixrivik.android.server.service

import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IWallboardApiService
import com.ixrivik.android.server.util.WallboardApiUtils
import com.ixrivik.restclient.model.Wallboard
import com.ixrivik.restclient.model.WallboardStatistics
import com.ixrivik.restclient.model.XCCPhoneLine
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class WallboardApiService internal constructor(private val api: IWallboardApiService): BaseApiService() {

    /**
     * Converts each entry to XCCPhoneLine rather than Wallboard. A null data list yields an empty
     * list.
     */
    fun getMyWallBoardList(): Single<List<XCCPhoneLine>> {
        return api.getMyWallboard("")
            .subscribeOn(Schedulers.io())
            .map { it.data.orEmpty() }
            .flattenAsObservable { it.toList() }
            .map { WallboardApiUtils.convertToXCCPhoneLine(it.wallboardItem) }
            .toList()
    }
    /**
     * A null data list in the response yields an empty list.
     */
    fun getWallBoardsList(filter: String): Single<List<Wallboard>> {
        // The filter string goes to the api unchanged.
        return api.getWallboards(filter)
            .subscribeOn(Schedulers.io())
            .map { it.data.orEmpty() }
            .flattenAsObservable { it.toList() }
            .map { WallboardApiUtils.convertToWallBoard(it.wallboardItem) }
            .toList()
    }

    /**
     * Unlike the list calls, there is no orEmpty step here. The response's wallboardItem is handed
     * straight to the converter.
     */
    fun getFullWallboard(oid: String): Single<Wallboard> {
        return api.getFullWallboard(oid)
            .subscribeOn(Schedulers.io())
            .map { WallboardApiUtils.convertToWallBoard(it.wallboardItem) }
    }

    /**
     * Uses a separate converter that builds WallboardStatistics from the same wallboardItem field.
     */
    fun getWallboardStatistics(oid: String): Single<WallboardStatistics> {
        return api.getWallboardStatistics(oid)
            .subscribeOn(Schedulers.io())
            .map { WallboardApiUtils.convertToWallBoardStatistics(it.wallboardItem) }
    }

    /**
     * Adds no mapping. Completion or an error comes straight from the api call.
     */
    fun addWallboard(addressableOid: String): Completable {
        return api.addWallboard(addressableOid)
            .subscribeOn(Schedulers.io())
    }

    /**
     * Works the same way as addWallboard, but calls the api's remove endpoint.
     */
    fun removeWallboard(addressableOid: String): Completable {
        return api.removeWallboard(addressableOid)
            .subscribeOn(Schedulers.io())
    }

}
