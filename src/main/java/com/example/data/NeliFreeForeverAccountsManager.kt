/*
 * The free-forever VIP accounts: which emails they are, and on which devices each is signed in.
 * The registry lives in the Realtime Database (free_forever_accounts/{key}: email, displayName,
 * password, maxDevices, devices/{deviceId}); the list is read with syncAllAccountsFromCloud, the
 * device slots are read and written at each login and logout, and an account takes no device
 * beyond its limit (2).
 */
package com.example.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.example.data.local.UserAccountEntity
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

object NeliFreeForeverAccountsManager {
    private const val REGISTRY_URL = "${AuthRepository.RTDB_URL}/free_forever_accounts"

    private val _accounts = MutableStateFlow<List<FreeForeverAccountStatus>>(emptyList())
    val accounts: StateFlow<List<FreeForeverAccountStatus>> = _accounts.asStateFlow()

    fun isFreeForeverEmail(email: String): Boolean =
        _accounts.value.any { it.email.equals(email.trim(), ignoreCase = true) }

    fun isFreeForeverUser(user: UserAccountEntity): Boolean = isFreeForeverEmail(user.email)

    // The free-forever accounts are the VIP ones, which watch without ads or a package.
    fun isSpecialAdFreeUser(user: UserAccountEntity?): Boolean = user != null && isFreeForeverUser(user)

    fun isAdFreeVipEmail(email: String): Boolean = isFreeForeverEmail(email)

    suspend fun syncAllAccountsFromCloud(context: Context) {
        val (code, body) = AuthRepository.send("GET", "$REGISTRY_URL.json", null) ?: return
        if (code !in 200..299) return
        val registry = runCatching { JSONObject(body) }.getOrElse { JSONObject() }
        _accounts.value = registry.keys().asSequence().mapNotNull { registry.optJSONObject(it)?.let(::status) }.toList()
    }

    /** Takes a device slot of the account for this device, unless every slot is held by others. */
    suspend fun verifyAndRegisterDeviceLogin(context: Context, email: String): Result<Unit> {
        val cleanEmail = email.trim().lowercase()
        val unreachable = IllegalStateException("Could not check the devices of $cleanEmail. Please check your internet connection.")
        val (code, body) = AuthRepository.send("GET", "$REGISTRY_URL/${key(cleanEmail)}.json", null)
            ?: return Result.failure(unreachable)
        val status = runCatching { status(JSONObject(body)) }.getOrNull()
        if (code !in 200..299 || status == null) return Result.failure(unreachable)
        val deviceId = deviceId(context)
        if (status.activeDevices.none { it.deviceId == deviceId } && status.isFull) {
            return Result.failure(IllegalStateException("Akaunti hii ($cleanEmail) imefika kikomo cha vifaa ${status.maxDevices}."))
        }
        val slot = JSONObject().put("deviceName", "${Build.MANUFACTURER} ${Build.MODEL}").put("lastSeenMs", System.currentTimeMillis())
        val written = AuthRepository.send("PUT", "$REGISTRY_URL/${key(cleanEmail)}/devices/$deviceId.json", slot.toString())
        return if (written?.first in 200..299) Result.success(Unit) else Result.failure(unreachable)
    }

    suspend fun releaseDeviceOnLogout(context: Context, email: String) {
        AuthRepository.send("DELETE", "$REGISTRY_URL/${key(email.trim().lowercase())}/devices/${deviceId(context)}.json", null)
    }

    private fun status(json: JSONObject): FreeForeverAccountStatus {
        val devices = json.optJSONObject("devices") ?: JSONObject()
        return FreeForeverAccountStatus(
            email = json.getString("email"),
            displayName = json.optString("displayName"),
            password = json.optString("password", "PLACEHOLDER_PASSWORD"),
            maxDevices = json.optInt("maxDevices", 2),
            activeDevices = devices.keys().asSequence().map { id ->
                val slot = devices.optJSONObject(id) ?: JSONObject()
                FreeForeverDeviceSlot(id, slot.optString("deviceName"), slot.optLong("lastSeenMs"))
            }.toList()
        )
    }

    // The email with "_" for all but letters and digits, as a database key may hold no '.'.
    private fun key(email: String): String = email.replace(Regex("[^a-z0-9]"), "_")

    // ANDROID_ID names the device; where it is missing, an id made once and kept in the preferences.
    private fun deviceId(context: Context): String {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }?.let { return it }
        val prefs = context.getSharedPreferences("neli_free_forever", Context.MODE_PRIVATE)
        return prefs.getString("device_id", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("device_id", it).apply() }
    }
}
