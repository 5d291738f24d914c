/*
 * Builds one Retrofit per subclass on a shared OkHttp setup, and exposes the app's API calls
 * through a companion object. Construction follows a fixed chain: the init block reads baseUrl()
 * and getHttpClient(), which forces the lazy client. That runs buildClient, which ends by calling
 * the subclass's configureBuilder. Every request made through that client passes HeaderInterceptor
 * first. The companion's call methods all go through one GameApi taken from DefaultApiClient, and
 * they only return a retrofit2.Call without running it.
 */
package app.network

import app.api.GameApi
import app.session.AppStorage
import com.games.yikegames.BuildConfig
import com.games.yikegames.base.APP
import com.games.yikegames.logic.model.CategoryBean
import com.games.yikegames.logic.model.ConfigBean
import com.games.yikegames.logic.model.GoodsBean
import com.games.yikegames.logic.model.IpInfo
import com.games.yikegames.logic.model.OrderBean
import com.games.yikegames.logic.model.OrderQueryBean
import com.games.yikegames.logic.model.OrderRequestBean
import com.games.yikegames.logic.model.PayMethodBean
import com.games.yikegames.logic.model.RecommBean
import com.games.yikegames.logic.model.RecommendBean
import com.games.yikegames.logic.network.model.ApiResponse

import java.io.File
import java.util.concurrent.TimeUnit

import okhttp3.Cache
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

abstract class ApiClient {

    private val retrofit: Retrofit

    /**
     * This must stay above the init block. Property initializers and init blocks run top to
     * bottom, so if it moved below, getHttpClient would read it while it is still null.
     */
    private val clientLazy =
        lazy {
            buildClient()
        }

    init {
        // configureBuilder is reached from here, during the base constructor, so it runs before
        // any property initializer of the subclass.
        retrofit =
            Retrofit
                .Builder()
                .baseUrl(baseUrl())
                .addConverterFactory(GsonConverterFactory.create())
                .client(getHttpClient())
                .build()
    }

    abstract fun configureBuilder(builder: OkHttpClient.Builder)

    private fun buildClient(): OkHttpClient {
        val cacheDir = File(APP.context.filesDir, "okhttp_cache/")
        val cache = Cache(cacheDir, 100L * 1024 * 1024) // 100MB

        // Application interceptors run in the order they are added, so the forwarding lambda
        // receives the request that HeaderInterceptor has already rewritten. A failed connection
        // is reported rather than retried.
        val builder = OkHttpClient.Builder()
            .callTimeout(40, TimeUnit.SECONDS)
            .connectTimeout(40, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .writeTimeout(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor { chain -> proceed(chain) }
            .cache(cache)

        // This runs last, so a subclass can override any setting above or add interceptors after
        // the two here.
        configureBuilder(builder)
        return builder.build()
    }

    private fun proceed(chain: Interceptor.Chain): Response {
        val request: Request = chain.request()
        return chain.proceed(request)
    }

    fun getHttpClient(): OkHttpClient = clientLazy.value

    fun <T> createService(serviceClass: Class<T>): T? = retrofit.create(serviceClass)

    /**
     * The calls made with a retrofit2.Call, through DefaultApiClient's Retrofit.
     */
    companion object {
        // Built on first use of any call method below, from DefaultApiClient's Retrofit whichever
        // subclass is in play. The !! turns a null service into a NullPointerException at that
        // first use.
        private val gameApi: GameApi by lazy { DefaultApiClient.createService(GameApi::class.java)!! }

        /** The API server from the build setting api.base.url; Retrofit needs the trailing slash. */
        fun baseUrl(): String = BuildConfig.API_BASE_URL.let { if (it.endsWith("/")) it else "$it/" }

        // A missing uid becomes an empty string, so the calls below still send a value.
        private fun uid(): String = AppStorage.getAppConfig().uid.orEmpty()

        fun getConfig(): Call<ApiResponse<ConfigBean>> = gameApi.getConfigCall()
        fun getPayMethod(): Call<ApiResponse<PayMethodBean>> = gameApi.getPaymentMethodCall(uid())
        fun createOrder(order: OrderRequestBean): Call<ApiResponse<OrderBean>> = gameApi.createOrderCall(order)
        fun queryOrder(orderNo: String): Call<ApiResponse<OrderQueryBean>> = gameApi.queryOrderCall(orderNo)
        fun getAllCategories(): Call<ApiResponse<List<CategoryBean>>> = gameApi.getAllCategoriesCall()
        fun registerPush(registerId: String): Call<ApiResponse<Void?>> = gameApi.registerPushCall(registerId)
        fun fetchRecomm(code: String): Call<ApiResponse<RecommBean>> = gameApi.getRecGamesCall(code, uid())
        fun getRecommendGames(codes: String, cid: String): Call<ApiResponse<RecommendBean>> =
            gameApi.getRecommendCall(codes, cid, RECOMMEND_LIMIT, uid())
        fun getWidgetGames(): Call<ApiResponse<MutableList<GoodsBean>>> = gameApi.getWidgetCall()
        fun getIpInfo(): Call<ApiResponse<IpInfo>> = gameApi.getIpInfoCall()
        fun tester(params: Map<String, String>): Call<Any?> = gameApi.testerCall(params)
        fun uploadAppOpen(): Call<ApiResponse<Void>> = gameApi.statSendData("open")
        fun uploadAppResume(): Call<ApiResponse<Void>> = gameApi.statSendData("back")
        fun uploadUsageDuration(duration: String): Call<ApiResponse<String>> = gameApi.statSendDuration("close", duration)
        fun uploadGameTimes(code: String, duration: Long): Call<ApiResponse<Void>> = gameApi.staticGameTimes(code, duration)

        // The payment API reads these bodies back as ApiResponse of the type in the name; the
        // Call is the same one, seen without its body type.
        fun fetchConfig(): Call<Any> = anyBody(getConfig())
        fun fetchPayMethods(): Call<Any> = anyBody(getPayMethod())
        fun placeOrder(order: OrderRequestBean): Call<Any> = anyBody(createOrder(order))

        // Type arguments are erased at runtime, so this cast never fails and hands back the same
        // Call object.
        private fun anyBody(call: Call<*>): Call<Any> = call as Call<Any>

        /** How many recommendations a recommendation request asks for. */
        const val RECOMMEND_LIMIT = 2
    }
}
