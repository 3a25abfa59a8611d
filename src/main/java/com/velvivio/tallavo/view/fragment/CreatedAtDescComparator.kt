/*
 * Sorts JSONObjects by their "created_at" text in descending string order.
 */
package com.velvivio.tallavo.view.fragment

import org.json.JSONException
import org.json.JSONObject

class CreatedAtDescComparator : Comparator<JSONObject> {
    override fun compare(o1: JSONObject, o2: JSONObject): Int {
        var stringCompare1 = ""
        var stringCompare2 = ""
        try {
            stringCompare1 = o1["created_at"].toString()
            stringCompare2 = o2["created_at"].toString()
        } catch(exception : JSONException) {
            // a missing "created_at" leaves the empty string for comparison
        }
        // If o1 lacks the key, both strings stay empty and compare equal. If only o2 lacks it, o1
        // sorts first.
        return -stringCompare1.compareTo(stringCompare2)
    }
}
