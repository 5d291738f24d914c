package app.network

import com.games.yikegames.base.APP

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class ApiClient {

    private val retrofit: Retrofit

    private val clientLazy =
        lazy {
            buildClient()
        }

    /**
     * Runs inside the base constructor, so configureBuilder is called before the subclass's own
     * initializers have run. clientLazy must stay declared above this block, or it would still be
     * null when getHttpClient reads it.
     */
    init {
        retrofit =
            Retrofit
                .Builder()
                .baseUrl("https://backend.example")
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient())
                .build()
    }

    abstract fun configureBuilder(builder: OkHttpClient.Builder)

    private fun buildClient(): OkHttpClient {
        val cacheDir = File(APP.context.filesDir, "okhttp_cache/")
        // 100 * 1024 * 1024 = 104,857,600 bytes of disk cache.
        val cache = Cache(cacheDir, 100L * 1024 * 1024) // 100MB

        val builder = OkHttpClient.Builder()
            .callTimeout(40, TimeUnit.SECONDS)
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor { chain -> proceed(chain) }
            .cache(cache)

        // Runs after the defaults, so a subclass can override any of them.
        configureBuilder(builder)
        return builder.build()
    }

    private fun proceed(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        return chain.proceed(request)
    }

    fun getHttpClient(): OkHttpClient = clientLazy.value

    fun <T> createService(serviceClass: Class<T>): T? = retrofit.create(serviceClass)
}
