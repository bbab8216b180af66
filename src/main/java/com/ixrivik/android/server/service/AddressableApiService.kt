/*
 * Wraps an IAddressableApiService with RxJava calls for calendar appointments, addressables,
 * colleagues, contacts, avatars and reference searches. Each method calls the wrapped api once and
 * moves subscription to the IO scheduler. Responses are converted into client models by
 * AddressableApiUtils or CommunicationApiUtil. List calls unwrap the response data, emit each
 * element, convert it and collect the results back into a list in the same order. Writes return
 * Completable: updates build a PatchDocument, while putAddressable sends its own JSON body. The
 * class keeps no state besides the api.
 */
package com.ixrivik.android.server.service

import android.content.Context

import com.ixrivik.android.model.CalendarAppointment
import com.ixrivik.android.model.Period
import com.ixrivik.android.server.BaseApiService
import com.ixrivik.android.server.api.IAddressableApiService
import com.ixrivik.android.server.model.GetAddressableReferencesResponse
import com.ixrivik.android.server.model.GetCalendarAppointmentsResponse
import com.ixrivik.android.server.model.GetColleaguesResponse
import com.ixrivik.android.server.model.GetContactsResponse
import com.ixrivik.android.server.util.AddressableApiUtils
import com.ixrivik.android.server.util.CommunicationApiUtil
import com.ixrivik.restclient.core.RequestOptionType
import com.ixrivik.restclient.json.GsonIxrivik
import com.ixrivik.restclient.json.PatchDocument
import com.ixrivik.restclient.json.patchers.XCCAppointmentPatcher
import com.ixrivik.restclient.model.Addressable
import com.ixrivik.restclient.model.AddressableReference
import com.ixrivik.restclient.model.AddressableSearchReference
import com.ixrivik.restclient.model.Attachment
import com.ixrivik.restclient.model.HadContactWith
import com.ixrivik.restclient.model.Person
import com.ixrivik.restclient.model.XCCAppointment
import com.ixrivik.restclient.util.IxrivikApiDateConverter

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Instances can only be built inside this module because the constructor is internal.
 */
class AddressableApiService internal constructor(private val api: IAddressableApiService) : BaseApiService() {

    /**
     * A null period sends neither bound, so the server applies no date range. When a period is
     * given, both start and end are sent in the Ixrivik API date-time format.
     */
    fun getAllCalendarAppointments(oid: String, periodToLoad: Period?): Single<List<XCCAppointment>> = api
        .getAllCalendarAppointments(
            oid,
            periodToLoad?.run { IxrivikApiDateConverter.getIxrivikApiDateTimeStringFromCalendar(startTime) },
            periodToLoad?.run { IxrivikApiDateConverter.getIxrivikApiDateTimeStringFromCalendar(endTime) }
        )
        .subscribeOn(Schedulers.io())
        .map { it.data.orEmpty() }
        .flattenAsObservable {
            // A null data list gives an empty list. The other list calls read data without a null
            // check.
            it.toList()
        }
        .map { AddressableApiUtils.convertToXccAppointment(it.xccAppointment) }
        .toList()

    /**
     * The Context goes to the CalendarAppointment constructor together with the converted server
     * appointment.
     */
    fun getCalendarAppointment(context: Context, oid: String): Single<CalendarAppointment> = api
        .getCalendarAppointment(oid)
        .subscribeOn(Schedulers.io())
        .map { CalendarAppointment(context, AddressableApiUtils.convertToXccAppointment(it.xccAppointment)) }

    /**
     * The argument is converted to the API's form before sending. The result is built from the
     * appointment the server returns, not from the argument.
     */
    fun createCalendarAppointment(
        context: Context,
        calendarAppointment: CalendarAppointment
    ): Single<CalendarAppointment> = api
        .createCalendarAppointment(AddressableApiUtils.convertToAddressableCalendarAppointment(calendarAppointment))
        .subscribeOn(Schedulers.io())
        .map { CalendarAppointment(context, AddressableApiUtils.convertToXccAppointment(it.xccAppointment)) }

    fun updateCalendarAppointment(
        updatedAppointment: CalendarAppointment,
        originalAppointment: CalendarAppointment
    ): Completable {
        // require runs when the method is called, not on subscription. An appointment without an
        // oid therefore throws IllegalArgumentException to the caller instead of signalling an
        // error through the Completable.
        val oid = updatedAppointment.oid
        require(oid != null)
        // Argument order matters: the updated appointment's xccAppointment comes first and the
        // original's second. The resulting operations are wrapped in one PatchDocument sent for
        // the updated appointment's oid.
        val patchOperations = XCCAppointmentPatcher().getPatchOperationsForObject(
            updatedAppointment.xccAppointment,
            originalAppointment.xccAppointment
        )
        return api
            .updateCalendarAppointment(oid, PatchDocument(patchOperations))
            .subscribeOn(Schedulers.io())
    }

    fun removeCalendarAppointment(oid: String): Completable = api
        .removeCalendarAppointment(oid)
        .subscribeOn(Schedulers.io())

    fun getAddressable(oid: String): Single<Addressable> = api
        .getAddressable(oid, "status")
        .subscribeOn(Schedulers.io())
        .map { AddressableApiUtils.convertToAddressable(it.addressableObject)!! }

    /**
     * An empty data list gives an empty result. Items are converted one by one, and toList keeps
     * their order.
     */
    fun getColleagues(oid: String): Single<List<Person>> = api
        .getColleagues(oid)
        .subscribeOn(Schedulers.io())
        .map(GetColleaguesResponse::data)
        .flattenAsObservable { it.toList() }
        .map { AddressableApiUtils.convertToPerson(it.colleague) }
        .toList()

    /**
     * This uses the same unwrap, convert and collect pipeline as getColleagues, but converts each
     * contact entry into a HadContactWith.
     */
    fun getHadContactWith(oid: String): Single<List<HadContactWith>> = api
        .getHadContactWith(oid)
        .subscribeOn(Schedulers.io())
        .map(GetContactsResponse::data)
        .flattenAsObservable { it.toList() }
        .map { AddressableApiUtils.convertHadContactWith(it.contact) }
        .toList()

    /**
     * The avatar comes back as an attachment, so it is converted with CommunicationApiUtil rather
     * than AddressableApiUtils.
     */
    fun getAvatar(oid: String): Single<Attachment> = api
        .getAvatar(oid)
        .subscribeOn(Schedulers.io())
        .map { CommunicationApiUtil.convertToAttachment(it.attachment) }

    /**
     * The caller supplies the PatchDocument ready-made, and it is passed to the api unchanged.
     */
    fun patchAddressable(oid: String, patchDocument: PatchDocument): Completable = api
        .patchAddressable(oid, patchDocument)
        .subscribeOn(Schedulers.io())

    /**
     * Each element's addressableObject is converted to an AddressableReference, keeping the
     * server's order.
     */
    fun getAddressableReferences(name: String): Single<List<AddressableReference>> = api
        .getAddressableReferencesList(name = name)
        .subscribeOn(Schedulers.io())
        .map(GetAddressableReferencesResponse::data)
        .flattenAsObservable { it.toList() }
        .map { AddressableApiUtils.convertToAddressableReference(it.addressableObject) }
        .toList()

    /**
     * A null type is passed to the api as is, alongside the name.
     */
    fun getAddressableSearchReferences(name: String, type: RequestOptionType?): Single<List<AddressableSearchReference>> = api
        .getAddressableSearchReferencesList(type = type, name = name)
        .subscribeOn(Schedulers.io())
        .map { it.data }
        .flattenAsObservable { it.toList() }
        .map { AddressableApiUtils.convertToAddressableSearchReference(it.addressableObject) }
        .toList()

    fun putAddressable(addressable: Addressable): Completable {
        // GsonIxrivik turns the whole Addressable into the JSON string used as the PUT body, sent
        // under the addressable's own oid.
        val model = GsonIxrivik.toJson(addressable)
        // The Addressable is serialized with GsonIxrivik and sent as a raw UTF-8 JSON body, so the
        // server receives exactly that JSON and not the API's default converter output.
        val mediaType: MediaType = "application/json; charset=utf-8".toMediaType()
        val requestBody = model.toRequestBody(mediaType)

        return api
            .putAddressable(addressable.oid, requestBody)
            .subscribeOn(Schedulers.io())
    }

    /**
     * The cast requires the converted object to be an AddressableReference; otherwise a
     * ClassCastException fails the Single.
     */
    fun createAddressable(addressable: AddressableReference): Single<AddressableReference> = api
            .createAddressable(addressable)
            .subscribeOn(Schedulers.io())
            .map { AddressableApiUtils.convertToAddressable(it.addressableObject) as AddressableReference }

    /**
     * The unknown addressable's oid goes first and the target's second; only the two oids are
     * sent.
     */
    fun joinUnknownAddressable(unknownAddressable: AddressableReference, targetAddressable: AddressableReference): Completable = api
            .joinUnknownAddressable(unknownAddressable.oid, targetAddressable.oid)
            .subscribeOn(Schedulers.io())
}
