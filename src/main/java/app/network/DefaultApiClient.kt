/*
 * The ApiClient whose Retrofit serves every call in ApiClient's companion; it adds no builder
 * settings.
 */
package app.network

import okhttp3.OkHttpClient

object DefaultApiClient : ApiClient() {

    override fun configureBuilder(builder: OkHttpClient.Builder) {

    }

}
