package com.jetbrains.toolbox.accounts.oauth.client

import com.jetbrains.toolbox.DownloadResult
import com.jetbrains.toolbox.DownloadSession
import com.jetbrains.toolbox.InvalidCodeException
import com.jetbrains.toolbox.accounts.AuthorizationRejectionException
import com.jetbrains.toolbox.accounts.NetworkConnectivityException
import com.jetbrains.toolbox.accounts.oauth.OAuth2Client
import com.jetbrains.toolbox.accounts.oauth.OAuth2Response
import com.jetbrains.toolbox.datamodel.OAuth2Token
import com.jetbrains.toolbox.datamodel.jsonx
import com.jetbrains.toolbox.errorResult
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The error codes of a token endpoint's refusal (RFC 6749 5.2). */
private val TOKEN_ERRORS = setOf("invalid_request", "invalid_client", "invalid_grant", "unauthorized_client", "unsupported_grant_type", "invalid_scope")

/**
 * The authorization-code flow with PKCE (RFC 6749, RFC 7636) that the account clients share: each client gives
 * its endpoints and the parameters of its requests, this class builds the sign-in address and calls the token endpoint.
 */
abstract class OAuth2ClientImpl(
  private val authUrl: String,
  private val codeChallengeMethod: String = "S256",
  private val securityCodeProvider: SecurityCodeProvider,
) : OAuth2Client {
  abstract val tokenUrl: String
  abstract val refreshUrl: String

  /** Name of the authorization request's parameter that carries the code challenge. */
  open val codeChallengeParamName: String = "code_challenge"

  /** Media type of the requests to the token endpoints: a form, unless a client asks for JSON. */
  open val contentType: String = "application/x-www-form-urlencoded"

  /** Parameters of the authorization request, besides the code challenge. */
  abstract fun authParams(): Map<String, String>

  abstract suspend fun getAccessTokenParams(code: String): Map<String, String>

  abstract suspend fun getRefreshTokenParams(refreshToken: String): Map<String, String>

  /** True when a response redirected to [redirectUri] belongs to this client. */
  abstract fun checkRedirectUri(redirectUri: String): Boolean

  /** Authorization header of the token requests (the client's credentials), or null when there is none. */
  open fun auth(): String? = null

  override fun getAuthUrl(): String = getAuthUrl(emptyMap())

  /** Starts a new sign-in (new state and code verifier) and returns its address; [extraParams] replace parameters. */
  fun getAuthUrl(extraParams: Map<String, String>): String {
    securityCodeProvider.newState()
    val challenge = securityCodeProvider.newCodeChallenge()
    val params = authParams() +
      mapOf(codeChallengeParamName to challenge, "code_challenge_method" to codeChallengeMethod) +
      extraParams
    val query = params.entries.joinToString("&") { (name, value) -> encode(name) + "=" + encode(value) }
    return authUrl + (if ('?' in authUrl) "&" else "?") + query
  }

  override suspend fun getAccessToken(session: DownloadSession, response: OAuth2Response): OAuth2Token {
    response.error?.let { error ->
      throw AuthorizationRejectionException("Sign-in refused: $error ${response.errorDescription.orEmpty()}".trim())
    }
    val code = response.code?.takeIf { it.isNotEmpty() } ?: throw InvalidCodeException("The response has no code")
    if (response.state != securityCodeProvider.state) {
      throw InvalidCodeException("The response belongs to another sign-in")
    }
    response.redirectUri?.let { redirectUri ->
      if (!checkRedirectUri(redirectUri)) throw InvalidCodeException("Unexpected redirect URI $redirectUri")
    }
    return requestToken(session, tokenUrl, getAccessTokenParams(code))
  }

  override suspend fun getRefreshToken(session: DownloadSession, refreshToken: String): OAuth2Token =
    requestToken(session, refreshUrl, getRefreshTokenParams(refreshToken))

  private suspend fun requestToken(session: DownloadSession, url: String, params: Map<String, String>): OAuth2Token {
    val (result, body) = if (contentType.contains("json", ignoreCase = true)) {
      session.post(url, null, JsonObject(params.mapValues { JsonPrimitive(it.value) }))
    } else {
      session.post(url, null, params, auth())
    }
    return when (result) {
      is DownloadResult.Downloaded -> jsonx.decodeFromString(OAuth2Token.serializer(), body.decodeToString())
      is DownloadResult.NotConnected -> throw NetworkConnectivityException(result.error)
      is DownloadResult.Failed -> {
        // only the server's refusal (its 400/401 answer, RFC 6749 5.2) rejects the sign-in; other faults just fail
        val error = runCatching { jsonx.parseToJsonElement(body.decodeToString()).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()
        if (error in TOKEN_ERRORS) throw AuthorizationRejectionException("$url refused the request: $error")
        errorResult("$url: ${result.error}")
      }
      else -> errorResult("$url: $result")
    }
  }

  private fun encode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)
}
