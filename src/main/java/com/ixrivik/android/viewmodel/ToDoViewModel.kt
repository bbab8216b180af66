/*
 * Builds one combined list of draft emails and to-do items for observers. Drafts and to-dos are
 * requested together. Every create, update or remove is followed by a full refetch rather than a
 * local edit of the list.
 */
package com.ixrivik.android.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.ixrivik.android.server.service.EmailApiService
import com.ixrivik.android.server.service.ToDoApiService
import com.ixrivik.restclient.model.X1ListItem

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single

class ToDoViewModel(private val todoApiService: ToDoApiService, private val emailApiService: EmailApiService) :
    ViewModel() {
    private val todoItems: MutableLiveData<List<X1ListItem>> = MutableLiveData(ArrayList())

    val items: LiveData<List<X1ListItem>> get() = todoItems

    fun fetchData(): Completable {
        // zip waits for both requests. If either fails, the whole fetch fails and the previous
        // list stays in place.
        return Single.zip(
            emailApiService.getDraftsList(),
            todoApiService.getAllToDo(),
            { fetchedDrafts, fetchedTodos ->
                val list: MutableList<X1ListItem> = ArrayList()
                // Drafts come first in server order, each wrapped with only the fourth argument
                // set. To-dos follow, sorted by oid. For example, drafts [d1] and to-dos with oids
                // [b, a] give [d1, a, b].
                list.addAll(fetchedDrafts.map { X1ListItem(null, null, null, it) })
                list.addAll(fetchedTodos.sortedBy { it.oid })
                return@zip list
            }).observeOn(AndroidSchedulers.mainThread())
            .flatMapCompletable {
                todoItems.value = it
                Completable.complete()
            }
    }

    fun createItem(id: String): Completable {
        return todoApiService.createToDo(id, null)
            .andThen(Completable.defer { fetchData() })
    }

    fun updateItem(item: X1ListItem, comment: String): Completable =
        todoApiService.updateToDo(item.oid, comment, "")
            .andThen(Completable.defer { fetchData() })

    fun removeItem(item: X1ListItem): Completable {
        // A null item marks an entry built from a draft in fetchData, so it is removed through the
        // email service by its communication's oid.
        return if (item.item == null) {
            // This case must be a Draft email communication
            emailApiService.removeDraft(item.communication.oid).andThen(
                Completable.defer { fetchData() }
            )
        } else {
            // Regular to-dos are removed by their own oid, followed by the same full refetch.
            todoApiService.removeToDo(item.oid).andThen(Completable.defer { fetchData() })
        }
    }
}
