/*
 * Stand-in for the brand's ordering API, which can't be had here. A small HTTP server on this
 * machine's loopback that answers the one call the app makes, the app-credentials request that
 * MainActivity sends through network.ApiClient at start-up: it checks the request and answers a
 * freshly made token, or an error status with a JSON error naming what was wrong.
 */
package api

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class OrderingApiStub(
  private val clientId: String,
  private val clientSecret: String,
  private val organizationId: String
) {

  /** The token issued to each device id. */
  val issuedTokens = ConcurrentHashMap<String, String>()

  private var server: HttpServer? = null

  fun start(port: Int): OrderingApiStub {
    server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
      createContext("/") { exchange -> exchange.use { answer(it) } }
      start()
    }
    return this
  }

  fun stop() {
    server?.stop(0)
  }

  private fun answer(exchange: HttpExchange) {
    val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
      .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
    val headers = exchange.requestHeaders
    val deviceId = headers.getFirst("X-Device-Id")
    val problem = when {
      exchange.requestMethod != "POST" -> 405 to "method ${exchange.requestMethod} not allowed"
      exchange.requestURI.path != "/oauth/token" -> 404 to "no such path ${exchange.requestURI.path}"
      headers.getFirst("X-Channel-Id") != "mobile_android" -> 400 to "unknown X-Channel-Id"
      headers.getFirst("X-Organization-Id") != organizationId -> 403 to "unknown X-Organization-Id"
      deviceId.isNullOrBlank() -> 400 to "missing X-Device-Id"
      form["client_id"] != clientId || form["client_secret"] != clientSecret -> 401 to "invalid client"
      form["grant_type"] != "ordering_app_credentials" -> 400 to "unsupported grant_type"
      form["scope"] != "group:ordering_app" -> 400 to "invalid scope"
      else -> null
    }
    val body = JsonObject()
    if (problem != null) {
      body.addProperty("error", problem.second)
    } else {
      val token = UUID.randomUUID().toString()
      issuedTokens[deviceId!!] = token
      body.addProperty("access_token", token)
      body.addProperty("token_type", "bearer")
      body.addProperty("scope", form["scope"])
    }
    val bytes = body.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(problem?.first ?: 200, bytes.size.toLong())
    exchange.responseBody.write(bytes)
  }
}
