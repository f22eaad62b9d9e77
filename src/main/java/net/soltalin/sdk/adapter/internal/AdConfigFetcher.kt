package net.soltalin.sdk.adapter.internal

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.soltalin.sdk.adapter.BuildConfig
import net.soltalin.sdk.adapter.SoltaLinAdapter
import org.json.JSONObject

/**
 * The config of a SoltaLin ad unit: the GMA ad unit it is served from.
 */
internal class AdUnitConfig(val adUnitId: String)

/**
 * Fetches the config of a SoltaLin ad unit from the config API.
 */
internal object AdConfigFetcher {

    /**
     * The system property "soltalin.config.api.url" points the fetch at another server.
     */
    private val configApiUrl: String
        get() = System.getProperty("soltalin.config.api.url", BuildConfig.CONFIG_API_URL)

    /**
     * Returns null when the API can't be reached, answers other than 200, or names no ad unit.
     */
    suspend fun fetch(adUnitId: String, context: Context): AdUnitConfig? = withContext(Dispatchers.IO) {
        try {
            val query = "ad_unit_id=" + URLEncoder.encode(adUnitId, "UTF-8") +
                "&package=" + URLEncoder.encode(context.packageName, "UTF-8") +
                "&adapter_version=" + BuildConfig.ADAPTER_VERSION
            val connection = URL("$configApiUrl?$query").openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    SoltaLinAdapter.logDebug("[Config] HTTP ${connection.responseCode} for adunit: $adUnitId")
                    return@withContext null
                }
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                val gmaAdUnitId = JSONObject(body).optString("ad_unit_id")
                if (gmaAdUnitId.isEmpty()) null else AdUnitConfig(gmaAdUnitId)
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            SoltaLinAdapter.logDebug("[Config] Fetch failed for adunit: $adUnitId: ${e.message}")
            null
        }
    }
}
