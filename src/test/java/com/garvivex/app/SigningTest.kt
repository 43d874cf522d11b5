/*
 * Checks request signing in SecurityUtil and AuthInterceptor as plain JVM tests without
 * Robolectric. The first test pins generateSignature for fixed inputs and probes which parts of
 * the URL it covers. The second runs a real OkHttp call whose last interceptor records the request
 * and returns a canned 200. This lets the headers that AuthInterceptor adds be read without any
 * network.
 */
package com.garvivex.app

import com.garvivex.app.data.api.AuthInterceptor
import com.garvivex.app.data.api.RetrofitClient
import com.garvivex.app.utils.SecurityUtil
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Test

/** Request signing: every call is signed; the signature covers the raw path and query and the time. */
class SigningTest {
    @Test
    fun signatureIsHmacOfRawPathQueryAndTime() {
        val url = "http://127.0.0.1:1/projectx/cine_hub/garvivex_api.php?action=search&keyword=a%20b"
        // A fixed expected value catches any change in how the signed message is built or hashed.
        assertEquals("b20795a3641082560fcb0d0f9a6d9d53d2e3ec6ff927d5a0bc6b0caa99f98dc9",
            SecurityUtil.generateSignature(url, "1700000000"))
        // Host and scheme are not signed; a changed parameter or time changes the signature.
        assertEquals(SecurityUtil.generateSignature(url, "1"),
            SecurityUtil.generateSignature(url.replace("http://127.0.0.1:1", "https://streamhost.example"), "1"))
        // Appending to the query or changing the time must each give a different signature.
        assert(SecurityUtil.generateSignature(url, "1") != SecurityUtil.generateSignature(url + "2", "1"))
        assert(SecurityUtil.generateSignature(url, "1") != SecurityUtil.generateSignature(url, "2"))
        // A URL that cannot be parsed, here one with a space in the host, yields an empty
        // signature instead of an exception.
        assertEquals("", SecurityUtil.generateSignature("http://bad host/", "1"))
    }

    @Test
    fun everyRequestCarriesTheSignedHeadersAndVersion() {
        var sent: Request? = null
        // Interceptors run in the order they are added, so AuthInterceptor has already added its
        // headers when the recording one sees the request.
        val client = OkHttpClient.Builder().addInterceptor(AuthInterceptor()).addInterceptor { chain ->
            sent = chain.request()
            Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body("{}".toResponseBody()).build()
        }.build()
        // appVersionCode is shared mutable state, and whatever it holds at call time is sent as
        // X-App-Version.
        RetrofitClient.appVersionCode = 7
        val url = "http://127.0.0.1:1/proxy.php?action=ug_search&keyword=heat"
        client.newCall(Request.Builder().url(url).build()).execute().close()
        val request = sent!!
        val time = request.header("X-GARVIVEX-TIME")!!
        // The time header is Unix seconds and must be within a minute of the test's clock.
        assert(Math.abs(time.toLong() - System.currentTimeMillis() / 1000) < 60)
        // Recomputing the signature over the same URL and the sent time must reproduce the header.
        assertEquals(SecurityUtil.generateSignature(url, time), request.header("X-GARVIVEX-SIG"))
        assertEquals("1", request.header("X-GARVIVEX-REQUEST"))
        assertEquals("7", request.header("X-App-Version"))
    }
}
