/*
 * Holds one page of blood pressure and glucose records with paging counters.
 */
package com.velvivio.tallavo.model.api.response

data class RecordList(
    var bp_records: List<Record>?,
    var glucose_records: List<Record>?,
    var curr_page: Int,
    var page_size: Int,
    var total_page: Int
)
