package com.garvivex.app.data.api

import okhttp3.Dns
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.TimeUnit

object RetrofitClient {
    /**
     * The site root. The JVM system property "garvivex.site" points the app at another site, such
     * as a server on this machine. Retrofit rejects a base URL that does not end in "/".
     */
    val SITE_URL: String = System.getProperty("garvivex.site") ?: "https://streamhost.example/"
    val BASE_URL = "${SITE_URL}projectx/cine_hub/"
    /**
     * AuthInterceptor reads this on every request, so set it before the first call.
     */
    var appVersionCode: Int = 1

    // ── IPv4-preferred DNS ────────────────────────────────────────────────────
    // Returns only the IPv4 addresses of a host when it has any.
    private val ipv4Dns = object : Dns {
        override fun lookup(hostname: String): List<InetAddress> {
            // Throws UnknownHostException when the host cannot be resolved.
            val all = Dns.SYSTEM.lookup(hostname)
            // Prefer IPv4; if none found, fall back to whatever is available
            return all.filterIsInstance<Inet4Address>().ifEmpty { all }
        }
    }

    // ── Shared OkHttp client with auth + logging ──────────────────────────────
    private val httpClient by lazy {
        // Auth is added before logging, so the logged request shows the signed headers. Both
        // services share this client and are signed the same way.
        OkHttpClient.Builder()
            .dns(ipv4Dns)                                 // ← IPv4 preferred
            .addInterceptor(AuthInterceptor())
            .addInterceptor(HttpLoggingInterceptor().apply { level = HttpLoggingInterceptor.Level.BODY })
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    // ── Main hub API (garvivex_api.php) ────────────────────────────────────────
    private val retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    val apiService: ApiService by lazy { retrofit.create(ApiService::class.java) }

    // ── UG Catalog proxy (proxy.php at the site root) ─────────────────────────
    private val proxyRetrofit by lazy {
        // The site root is the base here so that proxy.php resolves outside cine_hub/.
        Retrofit.Builder()
            .baseUrl(SITE_URL)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
    val ugApiService: UgApiService by lazy { proxyRetrofit.create(UgApiService::class.java) }
}
