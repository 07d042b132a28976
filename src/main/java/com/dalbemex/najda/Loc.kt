/*
 * Checks location permission and whether device location is switched on, and asks the user to turn
 * it on through the Play services settings dialog or, failing that, the system settings screen. It
 * fetches a single high-accuracy fix within a time limit and falls back to the last known
 * location. It also formats a fix as a map link. current returns null without a permission check
 * passing in has, so callers need to obtain permission first.
 */
package com.dalbemex.najda

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.tasks.await
import java.util.Locale

object Loc {

    fun has(c: Context): Boolean =
        hasPerm(c, Manifest.permission.ACCESS_FINE_LOCATION) ||
        hasPerm(c, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun enabled(c: Context): Boolean = try {
        val lm = c.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // On API 28 and above the single location switch decides. Earlier versions count location
        // as on if either GPS or the network provider is enabled. Any exception reports true, so
        // callers will not prompt to enable.
        if (Build.VERSION.SDK_INT >= 28) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    } catch (e: Exception) { true }

    /**
     * Builds a high-accuracy request at a 10-second interval, with always-show set so the dialog
     * appears. When the settings already satisfy it, nothing happens. The dialog's result goes to
     * whatever callback the caller registered on the launcher.
     */
    fun askEnable(a: Activity, launcher: ActivityResultLauncher<IntentSenderRequest>) {
        val settings = LocationSettingsRequest.Builder()
            .addLocationRequest(LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 10_000).build())
            .setAlwaysShow(true).build()
        LocationServices.getSettingsClient(a).checkLocationSettings(settings)
            .addOnFailureListener { ex ->
                if (ex is ResolvableApiException) {
                    try { launcher.launch(IntentSenderRequest.Builder(ex.resolution).build()); return@addOnFailureListener } catch (_: Exception) {}
                }
                // Reached when the failure cannot be resolved in place, or when launching the
                // resolution throws.
                try { a.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)) } catch (_: Exception) {}
            }
    }

    /** يجيب موقع حي بدقة عالية، وإذا ما وصل يرجع لآخر موقع معروف. يرجع null إذا ما قدر أو ما فيه إذن. */
    @SuppressLint("MissingPermission")
    suspend fun current(c: Context, timeoutMs: Long = 8_000): Location? {
        if (!has(c)) return null
        val client = LocationServices.getFusedLocationProviderClient(c)
        val cts = CancellationTokenSource()
        val loc = try {
            // Null comes back when no fix arrives within timeoutMs, when the task yields no
            // location, or when the call throws.
            withTimeoutOrNull(timeoutMs) {
                client.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.token).await()
            }
        } catch (e: Exception) { null }
        if (loc != null) return loc
        // Cancels the pending request so the client stops trying after a timeout. lastLocation may
        // itself be null.
        cts.cancel()
        return try { client.lastLocation.await() } catch (e: Exception) { null }
    }

    /**
     * Locale.US keeps a dot as the decimal separator, with six decimals. For example, 33.5138 and
     * 36.2765 give q=33.513800,36.276500.
     */
    fun mapsLink(l: Location): String = String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", l.latitude, l.longitude)
}
