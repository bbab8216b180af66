/*
 * Wraps an IToDoApiService so that every call subscribes on the RxJava io scheduler. Reads turn
 * the response entries into X1ListItem objects. Writes build a PatchDocument of ADD, REPLACE or
 * REMOVE operations and send it through one of two api.updateToDo overloads. One overload patches
 * the list as a whole, and the other patches a single item chosen by its oid.
 */
package com.ixrivik.android.server.service

import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IToDoApiService
import com.ixrivik.android.server.util.ToDoApiUtils
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.json.PatchDocument.PatchOperation
import com.ixrivik.restclient.json.PatchDocument.PatchOperator
import com.ixrivik.restclient.model.Communication
import com.ixrivik.restclient.model.X1ListItem
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

class ToDoApiService internal constructor(private val api: IToDoApiService): BaseApiService() {

    /**
     * Emits one converted X1ListItem per entry of the response data; a null data list gives an
     * empty list.
     */
    fun getAllToDo(): Single<List<X1ListItem>> {
        // flattenAsObservable splits the data list into single entries so each one is converted on
        // its own, and toList gathers them back into one Single in the same order.
        return api.getToDoList()
                .subscribeOn(Schedulers.io())
                .map { it.data.orEmpty() }
                .flattenAsObservable{ it.toList() }
                .map { ToDoApiUtils.convertToX1ListItem(it.toDoItem) }
                .toList()
    }

    /**
     * Builds one or two operations: an ADD of addressableOid at "/x1ListItems/1" and, only when
     * communication is non-null, a REPLACE on that same entry's communication.
     */
    fun createToDo(addressableOid: String, communication: Communication?): Completable {

        return api.updateToDo(
                PatchDocument(
                        PatchOperation(PatchOperator.ADD, "/x1ListItems/1", addressableOid)
                                .let { op ->
                                    communication?.let {
                                        // The concatenation gives "/x1ListItems/1/communication"
                                        // and sends the oid of the communication, not the object
                                        // itself.
                                        mutableListOf(op, PatchOperation(PatchOperator.REPLACE, "/x1ListItems/1" + "/communication", it.oid))
                                    } ?: mutableListOf(op)
                                }
                )
            ).subscribeOn(Schedulers.io())
    }

    /**
     * Here the oid itself is the last path segment rather than a numeric index, and the patch goes
     * to the list-wide overload.
     */
    fun removeToDo(addressableOid: String): Completable {
        return api.updateToDo(
                PatchDocument(
                    mutableListOf(PatchOperation(PatchOperator.REMOVE, "/x1ListItems/${addressableOid}"))))
            .subscribeOn(Schedulers.io())
    }

    /**
     * Uses the overload that takes x1ListItemOid, so the paths are relative to that single item.
     */
    fun updateToDo(x1ListItemOid: String, comment: String, communicationOid: String): Completable {
        return api.updateToDo(
                x1ListItemOid,
                PatchDocument(
                        mutableListOf(PatchOperation(PatchOperator.REPLACE, "/comments", comment))
                                .also {
                                    // An empty communicationOid leaves only the comments REPLACE,
                                    // so one operation is sent. A value such as "c7" adds a second
                                    // REPLACE on "/communication", so two are sent.
                                    if(communicationOid.length > 0)
                                        it.add( PatchOperation(PatchOperator.REPLACE, "/communication", communicationOid) )
                                }
                ))
                .subscribeOn(Schedulers.io())
    }

}
