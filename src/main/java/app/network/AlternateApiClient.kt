/*
 * An ApiClient that leaves the shared OkHttp setup unchanged.
 */
package app.network

import okhttp3.OkHttpClient

object AlternateApiClient : ApiClient() {

    override fun configureBuilder(builder: OkHttpClient.Builder) {

    }
}
