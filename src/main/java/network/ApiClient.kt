/*
 * Builds the Retrofit client for the ordering API. ApiService declares one form-encoded
 * credentials call whose JSON answer arrives as an RxJava 3 Observable, and ApiClient turns that
 * interface into a working service with the base URL from a string resource. The companion holds
 * one shared instance for callers to set and read.
 */
package network

import android.content.Context

import com.google.gson.JsonObject
import com.punchh.graeters.R

import io.reactivex.rxjava3.core.Observable

import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.HeaderMap
import retrofit2.http.POST

/** The ordering API's calls. */
interface ApiService {

  @FormUrlEncoded
  @POST("oauth/token")
  fun requestAppCredentials(
    @HeaderMap headers: Map<String, String>,
    @Field("client_id") clientId: String,
    @Field("client_secret") clientSecret: String,
    @Field("grant_type") grantType: String,
    @Field("scope") scope: String
  ): Observable<JsonObject>
}

/** Retrofit client of the ordering API at the `api_base_url` setting. */
class ApiClient(var context: Context) {

  /**
   * Retrofit rejects a base URL that doesn't end in a slash, so the resource value must have one.
   */
  val service: ApiService = Retrofit.Builder()
    .baseUrl(context.getString(R.string.api_base_url))
    .addConverterFactory(GsonConverterFactory.create())
    .addCallAdapterFactory(RxJava3CallAdapterFactory.create())
    .build()
    .create(ApiService::class.java)

  companion object {
    var instance: ApiClient? = null
  }
}
