/*
 * Request model that wraps a single refresh token string.
 */
package com.velvivio.tallavo.model.api.request

data class Token(var refresh_token: String)
