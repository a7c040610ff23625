/*
 * Sets up application-wide state when the process starts: preferences, a static context, the debug
 * flag, the HTTP stack and the Freshchat SDK. Three OkHttp clients are built, each with its own
 * custom interceptor: one for the auth server, one with a disk cache for the main API, and one for
 * GoVentory calls. Two long-lived Retrofit instances share the base URL from getServiceUrl. The
 * tenant and GoVentory Retrofit clients are built fresh on every call. Order matters: onCreate
 * must set prefs and the debug flag before initializeAppRepositories, because the log level and
 * base URL are read only when that method runs.
 */
package com.bridabex.goservice

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.multidex.MultiDexApplication
import com.freshchat.consumer.sdk.Freshchat
import com.freshchat.consumer.sdk.FreshchatConfig
import com.bridabex.goservice.data.network.AppErrorConverter
import com.bridabex.goservice.data.network.AppRepository
import com.bridabex.goservice.data.network.AppService
import com.bridabex.goservice.data.response.AppError
import com.bridabex.goservice.utils.LOCAL_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.PRODUCTION_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.PreferenceHelper
import com.bridabex.goservice.utils.STAGING_AUTH_ENVIRONMENT
import com.bridabex.goservice.utils.Tls12SocketFactory
import com.bridabex.goservice.utils.getString
import com.bridabex.goservice.utils.interceptors.CacheInterceptor
import com.bridabex.goservice.utils.interceptors.CustomGoVentoryInterceptor
import com.bridabex.goservice.utils.interceptors.CustomInterceptor
import com.bridabex.goservice.utils.interceptors.CustomLoginInterceptor
import com.bridabex.goservice.utils.interceptors.LoggingInterceptor
import com.bridabex.goservice.utils.interceptors.LoggingLocalInterceptor
import com.bridabex.goservice.utils.interceptors.OfflineCacheInterceptor
import com.bridabex.goservice.utils.isBohaBrand
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class BaseApp : MultiDexApplication() {

    /**
     * Main API Retrofit, backed by the cached client; it also supplies the converter that turns
     * error bodies into AppError.
     */
    private lateinit var retrofitInstanceWithInterceptor: Retrofit
    private lateinit var okHttpClientWithInterceptor: OkHttpClient
    private lateinit var okHttpClientWithInterceptorBuilder: OkHttpClient.Builder
    /**
     * Used only by getGoVentoryRetrofitClient.
     */
    private lateinit var goVentoryOkHttpClientWithInterceptor: OkHttpClient
    private lateinit var goVentoryOkHttpClientWithInterceptorBuilder: OkHttpClient.Builder

    /**
     * Auth-server Retrofit, used when getAppRepository is called with isAuthServer = true.
     */
    private lateinit var retrofitInstance: Retrofit
    private lateinit var okHttpClient: OkHttpClient
    private lateinit var okHttpClientBuilder: OkHttpClient.Builder

    /**
     * Assigned first in onCreate, because the interceptors and URL selection in
     * initializeAppRepositories read it.
     */
    lateinit var prefs: SharedPreferences

    lateinit var appErrorConverter : AppErrorConverter

    companion object {

        /**
         * Null until onCreate runs.
         */
        @JvmField
        var appContext: Context? = null

        @JvmStatic
        fun getAppContext(): Context? = appContext

        /**
         * Release builds always get the production URL. Debug builds read "service_environment",
         * defaulting to staging. A Boha brand build overrides that value with production. Any
         * stored value other than the three known constants falls through to the dev URL.
         */
        fun getServiceUrl(prefs: SharedPreferences): String {
            return if (isDebugMode()) {
                var environment = prefs.getInt("service_environment", STAGING_AUTH_ENVIRONMENT)
                if (isBohaBrand())
                    environment = PRODUCTION_AUTH_ENVIRONMENT
                when (environment) {
                    STAGING_AUTH_ENVIRONMENT -> getString(R.string.staging_auth_url)
                    PRODUCTION_AUTH_ENVIRONMENT -> getString(R.string.production_auth_url)
                    LOCAL_AUTH_ENVIRONMENT -> getString(R.string.local_auth_url)
                    else -> getString(R.string.dev_auth_url)
                }
            } else {
                getString(R.string.production_auth_url)
            }
        }

        /**
         * The GoVentory services follow the same environment: the local one serves them too, any
         * other keeps the given URL.
         */
        fun getGoVentoryUrl(prefs: SharedPreferences, url: String): String =
            getServiceUrl(prefs).takeIf { it == getString(R.string.local_auth_url) } ?: url
    }

    /**
     * Steps run in order: prefs, context, debug flag, then network setup and chat SDK.
     */
    override fun onCreate() {
        super.onCreate()
        prefs = PreferenceHelper.defaultPrefs(this)
        appContext = applicationContext
        try {
            val info = packageManager.getPackageInfo(
                packageName,
                0
            )
            // `and` binds tighter than `!=`, so debug mode is true only when the manifest's
            // debuggable bit is set.
            setDebugMode(info.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // If the lookup fails, debug mode keeps its default of false, giving the production
            // URL and no body logging.
            Log.e("Err GsSP.onCreate", e.message)
        }
        // Must follow setDebugMode, since the log level and base URL depend on it.
        initializeAppRepositories()
        initFreshChatSDK()
    }

    /*
     * Initialize freshchat SDK with the app credentials
     */
    private fun initFreshChatSDK() {
        // Turns on gallery selection, camera capture and team member info in the chat UI.
        val freshchatConfig = FreshchatConfig("FRESHCHAT_APP_ID",
            "FRESHCHAT_APP_KEY"
        ).apply {
            isGallerySelectionEnabled = true
            isCameraCaptureEnabled = true
            isTeamMemberInfoVisible = true
        }
        Freshchat.getInstance(this).init(freshchatConfig)
    }

    /**
     * Replaces every client and Retrofit instance. The environment and log level are captured
     * here, so a changed preference takes effect only after this method runs again.
     */
    fun initializeAppRepositories() {

        // Request and response bodies and headers are only logged in debug builds
        val logLevel = if (isDebugMode()) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE

        // Auth client with no cache; CustomLoginInterceptor is its only custom interceptor.
        okHttpClientBuilder = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(LoggingInterceptor())
            .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
            .addInterceptor(CustomLoginInterceptor(prefs, applicationContext))

        // Must run before build(), because the TLS settings are applied to the builder.
        okHttpClientBuilder = enableTls12OnPreLollipop(okHttpClientBuilder)
        okHttpClient = okHttpClientBuilder.build()

        // Main client. OfflineCacheInterceptor runs as an application interceptor and
        // CacheInterceptor as a network interceptor, both around the 10 MB disk cache. If
        // provideCache returns null, the client has no cache.
        okHttpClientWithInterceptorBuilder = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(OfflineCacheInterceptor(applicationContext))
            .addNetworkInterceptor(CacheInterceptor(applicationContext))
            .cache(provideCache())
            .addNetworkInterceptor(LoggingLocalInterceptor())
            .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
            .addInterceptor(CustomInterceptor(prefs, applicationContext))

        okHttpClientWithInterceptorBuilder =
            enableTls12OnPreLollipop(okHttpClientWithInterceptorBuilder)
        okHttpClientWithInterceptor = okHttpClientWithInterceptorBuilder.build()

        // Like the auth client, but with CustomGoVentoryInterceptor and no cache.
        goVentoryOkHttpClientWithInterceptorBuilder = OkHttpClient.Builder()
            .readTimeout(30, TimeUnit.SECONDS)
            .addNetworkInterceptor(LoggingLocalInterceptor())
            .addInterceptor(HttpLoggingInterceptor().setLevel(logLevel))
            .addInterceptor(CustomGoVentoryInterceptor(prefs, applicationContext))

        goVentoryOkHttpClientWithInterceptorBuilder =
            enableTls12OnPreLollipop(goVentoryOkHttpClientWithInterceptorBuilder)
        goVentoryOkHttpClientWithInterceptor = goVentoryOkHttpClientWithInterceptorBuilder.build()

        // Both Retrofit instances use the same base URL; they differ only in their client.
        retrofitInstanceWithInterceptor = Retrofit.Builder().baseUrl(getServiceUrl(prefs))
            .client(okHttpClientWithInterceptor)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()

        retrofitInstance =
            Retrofit.Builder().baseUrl(getServiceUrl(prefs)).client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()

        // Uses the main Retrofit's Gson converter for AppError. The empty annotation array means
        // no annotations are passed when the converter is looked up.
        appErrorConverter = AppErrorConverter(this,
            retrofitInstanceWithInterceptor.responseBodyConverter<AppError>(AppError::class.java, arrayOfNulls(0))
        )
    }

    /**
     * Acts only on API levels 16 through 21 inclusive, and modifies the given builder in place. It
     * installs Tls12SocketFactory and limits connections to TLS 1.1 and 1.2. On every other
     * version the builder comes back unchanged.
     */
    fun enableTls12OnPreLollipop(client: OkHttpClient.Builder): OkHttpClient.Builder {
        if (Build.VERSION.SDK_INT in 16..21) {
            try {
                client.sslSocketFactory(Tls12SocketFactory())
                val cs = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(
                    TlsVersion.TLS_1_1, TlsVersion.TLS_1_2)
                    .build()

                // This list replaces OkHttp's default connection specs, so on these versions only
                // this one TLS spec is offered.
                val specs = ArrayList<ConnectionSpec>()
                specs.add(cs)

                client.connectionSpecs(specs)
            } catch (exc: Exception) {
            }

        }
        return client
    }

    /**
     * Creates a 10,485,760-byte (10 × 1024 × 1024) cache under cacheDir/http-cache. Returns null
     * if creation throws.
     */
    private fun provideCache(): Cache? {
        var cache: Cache? = null
        try {
            cache = Cache(File(cacheDir, "http-cache"),
                (10 * 1024 * 1024).toLong()
            ) // 10 MB
        } catch (e: Exception) {
            Log.e("Cache", "Could not create cache")
        }

        return cache
    }

    /**
     * Builds a new AppRepository on each call. The default uses the cached main client; true uses
     * the auth client and its login interceptor.
     */
    fun getAppRepository(isAuthServer: Boolean = false): AppRepository {
        return if (isAuthServer) {
            AppRepository(retrofitInstance.create(AppService::class.java))
        } else {
            AppRepository(retrofitInstanceWithInterceptor.create<AppService>(AppService::class.java))
        }
    }

    /**
     * Uses the auth client, not the GoVentory one. getGoVentoryUrl returns the local auth URL when
     * that environment is active, and the fixed URL otherwise. A new Retrofit is built on every
     * call.
     */
    fun getTenantRetrofitClient(): Retrofit {
        return Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(getGoVentoryUrl(prefs, "https://orders.vendor.example/goventory/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }

    /**
     * Same URL rule as getTenantRetrofitClient, but requests go through
     * CustomGoVentoryInterceptor.
     */
    fun getGoVentoryRetrofitClient(): Retrofit {
        return Retrofit.Builder()
            .client(goVentoryOkHttpClientWithInterceptor)
            .baseUrl(getGoVentoryUrl(prefs, "https://orders.vendor.example/goventory/"))
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
    }
}
