/*
 * Generic reply envelope whose data payload may be null.
 */
package com.velvivio.tallavo.model.api.response

data class ApiWrapper<T>(var data: T?)
