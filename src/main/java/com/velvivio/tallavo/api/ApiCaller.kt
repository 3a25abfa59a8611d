/*
 * Declares the REST endpoints for devices and records as a Retrofit interface, and builds clients
 * for it that attach authentication headers and recover from expired tokens. Every request goes
 * through an interceptor that sets a login-token header and a JWT bearer header. If no JWT is
 * stored yet, the interceptor first fetches one with the exchange endpoint. On a 401,
 * TokenAuthenticator refreshes the JWT and retries the request. The interceptor and authenticator
 * share the JWT pair through Storage. DialogAuthCallback turns Retrofit callbacks into UI
 * behaviour: it stops the swipe-refresh spinner, passes successful bodies on, and shows error
 * dialogs.
 */
package com.velvivio.tallavo.api

import android.app.Activity
import android.content.DialogInterface
import android.os.Build
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.GsonBuilder
import com.velvivio.tallavo.R
import com.velvivio.tallavo.model.api.request.Token
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.AuthToken
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.api.response.Record
import com.velvivio.tallavo.model.api.response.RecordList
import com.velvivio.tallavo.model.storage.Storage
import com.velvivio.tallavo.model.storage.StorageInteractor
import com.velvivio.tallavo.view.widget.DialogManager
import okhttp3.Authenticator
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.QueryMap

/**
 * Each method returns an unstarted Call, so the caller must execute or enqueue it before anything
 * is sent.
 */
interface ApiCaller {
    @POST("exchange_token")
    fun getExchangeToken(
    ): Call<ApiWrapper<AuthToken>>

    @POST("refresh_token")
    fun refreshToken(@Body token: Token): Call<ApiWrapper<AuthToken>>

    @POST("devices")
    fun addDevice(
        @Body device: Device
    ): Call<ApiWrapper<Device>>

    @PUT("devices/{device_id}")
    fun replaceDevice(
        @Path("device_id") id: String,
        @Body device: Device
    ): Call<ApiWrapper<Device>>

    @PATCH("devices/{device_id}")
    fun modifyDevice(
        @Path("device_id") id: String,
        @Body device: Device
    ): Call<ApiWrapper<Device>>

    @POST("devices/override")
    fun addDeviceOverride(
        @Body device: Device
    ): Call<ApiWrapper<Device>>

    @PUT("devices/{device_id}/override")
    fun replaceDeviceOverride(
        @Path("device_id") id: String,
        @Body device: Device
    ): Call<ApiWrapper<Device>>

    /**
     * Void means any response body is not converted.
     */
    @DELETE("devices/{id}")
    fun delDevice(
        @Path("id") id: String
    ): Call<Void>

    /**
     * The query is fixed in the path, so both type values are sent on every call.
     */
    @GET("devices?type=bp&type=bg")
    fun getVitasDevices(
    ): Call<ApiWrapper<List<Device>>>

    /**
     * Each map entry becomes one query parameter on the records request.
     */
    @GET("records")
    fun getRecords(
        @QueryMap request: Map<String, String>
    ): Call<ApiWrapper<RecordList>>

    @POST("records")
    fun addRecord(
        @Body record: Record
    ): Call<ApiWrapper<Record>>

    @POST("records/batch")
    fun addRecords(
        @Body record: List<Record>
    ): Call<ApiWrapper<List<Record>>>

    companion object {
        // Builds a new OkHttpClient and Retrofit proxy on every call. The interceptor and the
        // authenticator call this again for their own token requests, so those requests also go
        // through a fresh interceptor.
        fun getInstance(): ApiCaller {
            val client = OkHttpClient.Builder().apply {
                addInterceptor(Interceptor { chain ->
                    val requestBuilder = chain.request().newBuilder()
                    // header() replaces any existing value of the same name rather than adding a
                    // second one.
                    requestBuilder.header("Authorization", "Token token=${StorageInteractor.getInstance().readLoginToken()}")
                    requestBuilder.header("Content-Type", "application/json")

                    // Obtain a JWT first, unless this request is the exchange itself
                    if (Storage.getJwtToken() == null) {
                        // The exchange request passes through this same interceptor when it is
                        // sent. Without this path check, each exchange would start another
                        // exchange and recurse without end.
                        if (!chain.request().url.encodedPath.contains("exchange_token")) {
                            // Runs synchronously on the thread of the outer request. If the body
                            // or data is null, nothing is saved.
                            val token = ApiCaller.getInstance().getExchangeToken().execute()?.body()?.data

                            if (token != null) {
                                Storage.saveJwtToken(token.access_token)
                                Storage.saveJwtRefreshToken(token.refresh_token)
                            }
                        }
                    }

                    // Read after the possible save, so a token fetched just above is the one that
                    // gets sent.
                    requestBuilder.header("X-Authorization2", "Bearer ${Storage.getJwtToken()}")

                    chain.proceed(requestBuilder.build())
                })

                // OkHttp consults this only after a response comes back with a 401.
                authenticator(TokenAuthenticator())
            }.build()

            val builder = Retrofit.Builder().apply {
                // The base URL ends in a slash, so relative paths such as "devices/{id}" are
                // appended after "v2/".
                baseUrl("https://api.tallavo.example/tallavo/v2/")
                client(client)
                // The XXX zone pattern is only available from API 24 on
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    addConverterFactory(GsonConverterFactory.create(
                        GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ").create()
                    ))
                } else {
                    addConverterFactory(GsonConverterFactory.create(
                        GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create()
                    ))
                }
            }
            // Retrofit generates the implementation from the annotations above.
            return builder.build().create(ApiCaller::class.java)
        }

        class TokenAuthenticator : Authenticator {
            override fun authenticate(route: Route?, response: Response): Request? {
                // Refresh-call 401s are skipped, so a rejected refresh token gives up instead of
                // triggering another refresh.
                if (response.code == 401 && !response.request.url.encodedPath.contains("refresh_token")) {
                    if (Storage.getJwtToken() != null) {
                        // The refresh goes through a new client whose interceptor adds headers
                        // from the current Storage values.
                        val token = getInstance().refreshToken(Token(Storage.getJwtRefreshToken())).execute()?.body()?.data

                        if (token != null) {
                            Storage.saveJwtToken(token.access_token)
                            Storage.saveJwtRefreshToken(token.refresh_token)

                            // Returning a request makes OkHttp resend the original call with the
                            // renewed bearer header.
                            return response.request.newBuilder()
                                    .header("X-Authorization2", "Bearer ${Storage.getJwtToken()}")
                                    .header("Authorization", "Token token=${StorageInteractor.getInstance().readLoginToken()}")
                                    .header("Content-Type", "application/json")
                                    .build()
                        }
                    }
                }
                // Null tells OkHttp to stop retrying and hand the 401 response to the caller.
                return null
            }
        }

        // The Retrofit callback is adapted so that subclasses implement only the body-level
        // onResponse, while failures and HTTP errors get standard dialogs.
        abstract class DialogAuthCallback<T>(
            context: Activity,
            swipeRefresh: SwipeRefreshLayout?,
            cancelRunnable: Runnable?
        ) : Callback<T> {

            /**
             * Builds the callback with no cancel action, so the Cancel button on HTTP-error
             * dialogs only closes the dialog.
             */
            constructor(context: Activity, swipeRefresh: SwipeRefreshLayout?) : this(context, swipeRefresh, null)

            var mContext: Activity = context
            var mSwipeRefreshLayout: SwipeRefreshLayout? = swipeRefresh
            var mCancelRunnable: Runnable? = cancelRunnable

            /**
             * Receives the converted body, which may be null for a 2xx response with no content.
             */
            abstract fun onResponse(response: T?)

            /**
             * Gives the Cancel button a listener that does nothing, so clicking it only dismisses
             * the dialog.
             */
            private object EmptyClickListener : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {}
            }

            /**
             * Called for transport or conversion errors where no HTTP response is available, so
             * the dialog gets null.
             */
            override fun onFailure(call: Call<T>, t: Throwable) {
                if (mSwipeRefreshLayout != null) {
                    // runOnUiThread runs the action at once if it is already on the UI thread;
                    // otherwise it posts it there.
                    mContext.runOnUiThread(object : Runnable {
                        override fun run() {
                            mSwipeRefreshLayout?.setRefreshing(false)
                        }
                    })
                }
                DialogManager.getResponseErrorDialog(mContext, null).apply {
                    setButton(AlertDialog.BUTTON_POSITIVE, mContext.getString(R.string.common_retry), object : DialogInterface.OnClickListener {
                        override fun onClick(di: DialogInterface?, i: Int) {
                            if (mSwipeRefreshLayout != null) {
                                mContext.runOnUiThread(object : Runnable {
                                    override fun run() {
                                        mSwipeRefreshLayout?.setRefreshing(true)
                                    }
                                })
                            }
                            // A Retrofit Call can be run only once, so the retry uses a clone.
                            // Passing this same callback means a repeated failure shows this
                            // dialog again.
                            call.clone().enqueue(this@DialogAuthCallback)
                        }
                    })
                    setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), EmptyClickListener)
                }.show()
            }

            /**
             * Retrofit calls this for any HTTP response, including non-2xx codes.
             */
            override fun onResponse(call: Call<T>, response: retrofit2.Response<T>) {
                if (mSwipeRefreshLayout != null) {
                    mContext.runOnUiThread(object : Runnable {
                        override fun run() {
                            mSwipeRefreshLayout?.setRefreshing(false)
                        }
                    })
                }
                // isSuccessful is true for codes 200 to 299.
                if (response.isSuccessful()) {
                    onResponse(response.body())
                } else {
                    // HTTP errors offer no retry; Cancel runs mCancelRunnable if one was given.
                    DialogManager.getResponseErrorDialog(mContext, response).apply {
                        setButton(AlertDialog.BUTTON_NEGATIVE, mContext.getString(R.string.cancel), object : DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface?, which: Int) {
                                mCancelRunnable?.run()
                            }
                        })
                    }.show()
                }
            }

        }
    }
}
