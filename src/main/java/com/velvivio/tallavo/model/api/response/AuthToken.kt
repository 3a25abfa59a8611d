/*
 * Reply model that holds an access token and a refresh token.
 */
package com.velvivio.tallavo.model.api.response

data class AuthToken(var access_token: String, var refresh_token: String)
