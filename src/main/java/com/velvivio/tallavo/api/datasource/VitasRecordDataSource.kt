/*
 * Pages a device's measurement records into the Paging library, one server page per key, counting
 * from 1. loadInitial fetches page 1 and returns 2 as the next key, and loadAfter fetches the key
 * it is given and returns that key plus one. Both compare curr_page with total_page and set the
 * shared end flag when they match; after that, loadAfter sends no more requests. When a refresh
 * layout is given, its spinner is turned on from the UI thread before each request, and the same
 * layout is passed to the callback. The nested factory builds a fresh source from its stored
 * activity, layout and type on every create call.
 */
package com.velvivio.tallavo.api.datasource

import android.app.Activity
import androidx.paging.DataSource
import androidx.paging.PageKeyedDataSource
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.velvivio.tallavo.api.ApiCaller
import com.velvivio.tallavo.model.api.request.RecordRequest
import com.velvivio.tallavo.model.api.response.ApiWrapper
import com.velvivio.tallavo.model.api.response.Device
import com.velvivio.tallavo.model.api.response.Record
import com.velvivio.tallavo.model.api.response.RecordList

class VitasRecordDataSource(var mContext: Activity,
                            var mSwipeRefreshLayout: SwipeRefreshLayout?,
                            var mType: Device.Type) : PageKeyedDataSource<Int, Record>() {
    /**
     * Set when a reply's current page equals its total, e.g. curr_page 3 of total_page 3. A reply
     * with no data leaves both values null, and null equals null in Kotlin, so that reply sets it
     * too. It never resets, but each source from the factory starts at false.
     */
    var end = false

    override fun loadInitial(params: LoadInitialParams<Int>, callback: LoadInitialCallback<Int, Record>) {
        if (mSwipeRefreshLayout != null) {
            // The view's refresh state is changed through the activity's UI thread rather than the
            // calling thread.
            mContext.runOnUiThread(Runnable { mSwipeRefreshLayout!!.isRefreshing = true })
        }
        // Always asks for page 1 and ignores params.requestedLoadSize, so the page size comes from
        // RecordRequest.
        ApiCaller.getInstance()
            .getRecords(RecordRequest.getQueryMap(mType, 1))
            .enqueue(object : ApiCaller.Companion.DialogAuthCallback<ApiWrapper<RecordList>>(mContext, mSwipeRefreshLayout) {
                override fun onResponse(response: ApiWrapper<RecordList>?) {
                    val page = response?.data?.curr_page
                    val totalPage = response?.data?.total_page
                    if (page == totalPage) {
                        end = true
                    }

                    // Any type other than BP reads the glucose records. A reply without them is an
                    // empty page.
                    val records = if (mType == Device.Type.BP) response?.data?.bp_records else response?.data?.glucose_records
                    // The previous key is null because loadBefore loads nothing. The next key is
                    // 2, so the first append asks for the second page.
                    callback.onResult(records ?: emptyList(), null, 2)
                }
            })
    }

    override fun loadAfter(params: LoadParams<Int>, callback: LoadCallback<Int, Record>) {
        // Once end is set, this returns without a request or a callback, so no further pages are
        // appended.
        if (!end) {
            if (mSwipeRefreshLayout != null) {
                mContext.runOnUiThread(Runnable { mSwipeRefreshLayout!!.isRefreshing = true })
            }
            ApiCaller.getInstance()
                .getRecords(RecordRequest.getQueryMap(mType, params.key))
                .enqueue(object : ApiCaller.Companion.DialogAuthCallback<ApiWrapper<RecordList>>(mContext, mSwipeRefreshLayout) {
                    override fun onResponse(response: ApiWrapper<RecordList>?) {
                        val page = response?.data?.curr_page
                        val totalPage = response?.data?.total_page
                        if (page == totalPage) {
                            end = true
                        }

                        val records = if (mType == Device.Type.BP) response?.data?.bp_records else response?.data?.glucose_records
                        // The next key is the page just loaded plus one, e.g. key 4 yields 5.
                        callback.onResult(records ?: emptyList(), params.key + 1)
                    }
                })
        }
    }

    override fun loadBefore(params: LoadParams<Int>, callback: LoadCallback<Int, Record>) {
        // Only forward paging is supported.
    }


    class VitasRecordDataSourceFactory(context: Activity,
                                       swipeRefreshLayout: SwipeRefreshLayout?,
                                       type: Device.Type) : Factory<Int, Record>() {
        var context: Activity
        var mSwipeRefreshLayout: SwipeRefreshLayout?
        var type: Device.Type
        var mType: Device.Type
        var mContext: Activity

        /**
         * Every call returns a new source with its own end flag set to false.
         */
        override fun create(): DataSource<Int, Record> {
            return VitasRecordDataSource(mContext, mSwipeRefreshLayout, mType)
        }

        /**
         * create() reads the m-prefixed copies; context and type hold the same values.
         */
        init {
            this.context = context
            this.mContext = context
            this.type = type
            this.mType = type
            this.mSwipeRefreshLayout = swipeRefreshLayout
        }
    }
}
