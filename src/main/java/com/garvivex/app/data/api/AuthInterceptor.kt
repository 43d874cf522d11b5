/*
 * Signs every outgoing request by adding headers: the current Unix time in seconds, a signature
 * over the full URL and that time, a fixed request marker, and the app version code read at
 * request time.
 */
package com.garvivex.app.data.api

import com.garvivex.app.utils.SecurityUtil
import okhttp3.Interceptor
import okhttp3.Response

class AuthInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()
        // Whole seconds as a decimal string; this one value goes into both the signature and the
        // time header.
        val time = (System.currentTimeMillis() / 1000).toString()
        
        // The signature covers the full request URL and the timestamp
        val urlString = originalRequest.url.toString()
        val sig = SecurityUtil.generateSignature(urlString, time)
        
        val newRequest = originalRequest.newBuilder()
            .addHeader("X-GARVIVEX-TIME", time)
            .addHeader("X-GARVIVEX-SIG", sig)
            .addHeader("X-GARVIVEX-REQUEST", "1")
            .addHeader("X-App-Version", RetrofitClient.appVersionCode.toString())
            .build()
            
        return chain.proceed(newRequest)
    }
}
