/*
 * Signs a request URL with HMAC-SHA256 keyed by an embedded app secret, tying the path, query and
 * timestamp together.
 */
package com.garvivex.app.utils

import java.net.URI
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object SecurityUtil {
    private const val GARVIVEX_APP_SECRET = "YOUR_APP_SECRET"

    // HMAC-SHA256 over "path[?query]|timestamp", hex-encoded; empty string on failure
    fun generateSignature(url: String, timestamp: String): String {
        return try {
            val uri = URI(url)
            // Scheme, host and fragment are left out, so they never affect the signature; the raw
            // forms keep percent-encoding as written.
            val requestPath = uri.rawPath + (if (uri.rawQuery != null) "?" + uri.rawQuery else "")
            val rawString = "$requestPath|$timestamp"
            
            val sha256_HMAC = Mac.getInstance("HmacSHA256")
            val secret_key = SecretKeySpec(GARVIVEX_APP_SECRET.toByteArray(), "HmacSHA256")
            sha256_HMAC.init(secret_key)
            
            val finalHash = sha256_HMAC.doFinal(rawString.toByteArray())
            // Each of the 32 bytes becomes two lowercase hex digits, giving 64 characters.
            finalHash.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }
}
