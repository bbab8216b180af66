/*
 * Builds a Retrofit client on each read of retrofit. It reads the connect parameters once for the
 * base URL and timeouts. The token is read again inside the interceptor for every request. baseUrl
 * builds the root URL and is public, so other code can build the same address. Errors are wrapped
 * by delegating to the RxJava 3 adapter factory and mapping only Single and Completable errors
 * through RetrofitException.from. Error payloads can then be parsed with the same Retrofit
 * instance.
 */
package com.ixrivik.android.server.retrofit

import com.ixrivik.android.preferences.IxrivikPreferences
import com.ixrivik.android.server.model.RetrofitException
import com.ixrivik.restclient.IxrivikConnectParameters
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.lang.reflect.Type
import java.util.concurrent.TimeUnit

/**
 * Builds the Retrofit client of the Ixrivik REST API from the connect parameters in the
 * preferences: the base URL, the connect and socket timeouts and the `Authorization: ixrivik
 * <token>` header, which is read from the preferences on every request, so a new token is sent
 * without a new client. Bodies are Gson; every error of a Single or Completable reaches its
 * subscriber as a [RetrofitException] that carries the HTTP status and the parsed error payload.
 */
class RetrofitFactory(private val prefs: IxrivikPreferences) {

    /**
     * A new client on each read, built from the parameters as they are stored at that moment.
     */
    val retrofit: Retrofit
        get() {
            // Read once per client. A changed host, port or timeout only takes effect for clients
            // built after the change.
            val connectParameters = prefs.ixrivikConnectParameters
            // The values are taken as milliseconds. socketTimeout sets both the read and the write
            // timeout.
            val client = OkHttpClient.Builder()
                .connectTimeout(connectParameters.connectTimeout.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(connectParameters.socketTimeout.toLong(), TimeUnit.MILLISECONDS)
                .writeTimeout(connectParameters.socketTimeout.toLong(), TimeUnit.MILLISECONDS)
                .addInterceptor { chain ->
                    chain.proceed(chain.request().newBuilder()
                        .header("Authorization", "ixrivik " + prefs.authToken.orEmpty())
                        .build())
                }
                .build()
            // Gson converts request and response bodies. Call adaptation goes through the wrapping
            // factory below, not straight through RxJava.
            return Retrofit.Builder()
                .baseUrl(baseUrl(connectParameters))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RetrofitExceptionCallAdapterFactory)
                .build()
        }

    /**
     * Wraps the RxJava 3 call adapter so that errors are turned into RetrofitExceptions.
     */
    private object RetrofitExceptionCallAdapterFactory : CallAdapter.Factory() {
        /**
         * This is the delegate. Deciding which return types are supported, and subscribing, are
         * left to it.
         */
        private val rxJava3CallAdapterFactory = RxJava3CallAdapterFactory.create()

        override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
            @Suppress("UNCHECKED_CAST")
            val adapter = rxJava3CallAdapterFactory.get(returnType, annotations, retrofit) as CallAdapter<Any, Any>?
                ?: return null
            return object : CallAdapter<Any, Any> {
                /**
                 * The delegate's response type is kept, so Gson parses the same body type as
                 * without the wrapper.
                 */
                override fun responseType(): Type = adapter.responseType()

                @Suppress("UNCHECKED_CAST")
                override fun adapt(call: Call<Any>): Any = when (val adapted = adapter.adapt(call)) {
                    is Single<*> -> (adapted as Single<Any>)
                        .onErrorResumeNext { Single.error(RetrofitException.from(it, retrofit)) }
                    is Completable -> adapted
                        .onErrorResumeNext { Completable.error(RetrofitException.from(it, retrofit)) }
                    else -> adapted
                }
            }
        }
    }

    companion object {
        /**
         * `https://{web host}[:{port}]/{rest base}/{api version}/{tenant or master}/`; a port of 0
         * is left out.
         */
        fun baseUrl(connectParameters: IxrivikConnectParameters): String {
            val port = connectParameters.webPort
            // For example, host "h" with port 8443 gives "h:8443". NO_PORT_NUMBER gives just "h".
            val host = connectParameters.webHost + if (port != IxrivikConnectParameters.NO_PORT_NUMBER) ":$port" else ""
            val tenant = connectParameters.tenant
            // A null or empty tenant falls back to "master".
            val tenantOrMaster = if (tenant.isNullOrEmpty()) "master" else tenant
            // The address must end with a slash, because Retrofit rejects a base URL without one.
            return "https://$host/${connectParameters.restBase}/${connectParameters.apiVersion}/$tenantOrMaster/"
        }
    }
}
