/*
 * Error reply model: a numeric code plus an optional locale id and message.
 */
package com.velvivio.tallavo.model.api.response

data class ApiError(var error: ErrorContent) {


    data class ErrorContent(var code: Int, var locale_id: String?, var message: String?)

}
