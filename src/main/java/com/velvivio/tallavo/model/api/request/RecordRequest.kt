/*
 * Builds the query map for one page of records: pagination, newest first, 50 per page.
 */
package com.velvivio.tallavo.model.api.request

import com.velvivio.tallavo.model.api.response.Device

object RecordRequest {

    fun getQueryMap(type: Device.Type, page: Int): Map<String, String> {
        var map: MutableMap<String, String> = HashMap()
        map["q"] = "pagination"
        // Types other than BP or BG send no type key at all.
        if (type == Device.Type.BP) {
            map["type"] = "bp"
        } else if (type == Device.Type.BG) {
            map["type"] = "bg"
        }
        map["sort"] = "desc"
        map["page"] = page.toString()
        map["size"] = "50"
        return map
    }
}
