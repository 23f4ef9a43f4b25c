/*
 * Reads and writes the tables of NeliDatabase. Every call runs on the IO dispatcher; an upsert
 * replaces the row with the same key. The flows query again after every write through this DAO.
 */
package com.example.data.local

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.core.content.contentValuesOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class NeliMediaDao internal constructor(private val db: NeliDatabase) {
    // Bumped after each write, so every flow below re-runs its query and emits the new rows.
    private val changes = MutableStateFlow(0L)

    private suspend fun write(block: SQLiteDatabase.() -> Unit) {
        withContext(Dispatchers.IO) { db.writableDatabase.block() }
        changes.update { it + 1 }
    }

    private suspend fun <T> query(sql: String, vararg args: String, row: (Cursor) -> T): List<T> =
        withContext(Dispatchers.IO) {
            db.readableDatabase.rawQuery(sql, args).use { c -> buildList { while (c.moveToNext()) add(row(c)) } }
        }

    private fun <T> observe(sql: String, row: (Cursor) -> T): Flow<List<T>> = changes.map { query(sql, row = row) }

    suspend fun getActiveUserOnce(): UserAccountEntity? =
        query("SELECT * FROM user_accounts WHERE isLoggedIn = 1 LIMIT 1", row = ::user).firstOrNull()

    fun observeActiveUser(): Flow<UserAccountEntity?> =
        observe("SELECT * FROM user_accounts WHERE isLoggedIn = 1 LIMIT 1", ::user).map { it.firstOrNull() }

    // The accounts saved on the device, the last used first (the list a user switches between).
    fun observeAllUserAccounts(): Flow<List<UserAccountEntity>> =
        observe("SELECT * FROM user_accounts ORDER BY lastLoginAt DESC", ::user)

    suspend fun getAccountByEmail(email: String): UserAccountEntity? =
        query("SELECT * FROM user_accounts WHERE email = ? LIMIT 1", email, row = ::user).firstOrNull()

    suspend fun upsertUserAccount(user: UserAccountEntity) = write {
        replace("user_accounts", null, with(user) {
            contentValuesOf(
                "uid" to uid, "realName" to realName, "email" to email, "passwordHash" to passwordHash,
                "firebaseToken" to firebaseToken, "idToken" to idToken, "profileImagePath" to profileImagePath,
                "isVerified" to isVerified, "isActive" to isActive, "isLoggedIn" to isLoggedIn,
                "createdAt" to createdAt, "updatedAt" to updatedAt, "lastLoginAt" to lastLoginAt
            )
        })
    }

    // The callers log every account out before they log one in, so no two stay active.
    suspend fun logoutAllUsers() = write { execSQL("UPDATE user_accounts SET isLoggedIn = 0, isActive = 0") }

    fun getAllDownloads(): Flow<List<DownloadedItemEntity>> =
        observe("SELECT * FROM downloads ORDER BY downloadedAt DESC", ::download)

    suspend fun getDownloadById(id: String): DownloadedItemEntity? =
        query("SELECT * FROM downloads WHERE id = ?", id, row = ::download).firstOrNull()

    suspend fun upsertDownload(item: DownloadedItemEntity) = write {
        replace("downloads", null, with(item) {
            contentValuesOf(
                "id" to id, "mediaId" to mediaId, "title" to title, "type" to type, "genre" to genre,
                "duration" to duration, "posterUrl" to posterUrl, "streamUrl" to streamUrl,
                "localFilePath" to localFilePath, "downloadStatus" to downloadStatus,
                "progressPercent" to progressPercent, "fileSizeLabel" to fileSizeLabel,
                "downloadErrorMessage" to downloadErrorMessage, "downloadedAt" to downloadedAt, "quality" to quality
            )
        })
    }

    suspend fun deleteDownloadById(id: String) = write { delete("downloads", "id = ?", arrayOf(id)) }

    fun getWatchlist(): Flow<List<WatchlistItemEntity>> =
        observe("SELECT * FROM watchlist ORDER BY addedAt DESC") {
            WatchlistItemEntity(it.str("id"), it.str("title"), it.str("posterUrl"), it.str("genre"), it.str("type"), it.long("addedAt"))
        }

    suspend fun upsertWatchlistItem(item: WatchlistItemEntity) = write {
        replace("watchlist", null, with(item) {
            contentValuesOf("id" to id, "title" to title, "posterUrl" to posterUrl, "genre" to genre, "type" to type, "addedAt" to addedAt)
        })
    }

    suspend fun deleteWatchlistItemById(id: String) = write { delete("watchlist", "id = ?", arrayOf(id)) }

    fun getFirebaseConfig(): Flow<FirebaseConfigEntity?> =
        observe("SELECT * FROM firebase_config LIMIT 1") {
            FirebaseConfigEntity(it.int("id"), it.str("projectId"), it.str("apiKey"), it.str("databaseUrl"), it.long("updatedAt"))
        }.map { it.firstOrNull() }

    // With several records for one email the newest is taken.
    suspend fun getDeviceSubscriptionByUserEmail(email: String): DeviceSubscriptionEntity? =
        query("SELECT * FROM device_subscriptions WHERE linkedUserEmail = ? ORDER BY updatedAtMs DESC LIMIT 1", email) {
            DeviceSubscriptionEntity(
                it.str("deviceIpAddress"), it.str("deviceId"), it.bool("isVerified"), it.str("planId"), it.str("planTitle"),
                it.int("amountTzs"), it.str("phoneNumber"), it.str("orderId"), it.long("activatedAtMs"), it.long("expiresAtMs"),
                it.str("linkedUserUid"), it.str("linkedUserEmail"), it.str("linkedUserName"), it.long("updatedAtMs")
            )
        }.firstOrNull()

    suspend fun upsertDeviceSubscription(sub: DeviceSubscriptionEntity) = write {
        replace("device_subscriptions", null, with(sub) {
            contentValuesOf(
                "deviceIpAddress" to deviceIpAddress, "deviceId" to deviceId, "isVerified" to isVerified, "planId" to planId,
                "planTitle" to planTitle, "amountTzs" to amountTzs, "phoneNumber" to phoneNumber, "orderId" to orderId,
                "activatedAtMs" to activatedAtMs, "expiresAtMs" to expiresAtMs, "linkedUserUid" to linkedUserUid,
                "linkedUserEmail" to linkedUserEmail, "linkedUserName" to linkedUserName, "updatedAtMs" to updatedAtMs
            )
        })
    }

    private fun user(c: Cursor) = UserAccountEntity(
        c.str("uid"), c.str("realName"), c.str("email"), c.str("passwordHash"), c.str("firebaseToken"), c.str("idToken"),
        c.str("profileImagePath"), c.bool("isVerified"), c.bool("isActive"), c.bool("isLoggedIn"),
        c.long("createdAt"), c.long("updatedAt"), c.long("lastLoginAt")
    )

    private fun download(c: Cursor) = DownloadedItemEntity(
        c.str("id"), c.str("mediaId"), c.str("title"), c.str("type"), c.str("genre"), c.str("duration"), c.str("posterUrl"),
        c.str("streamUrl"), c.str("localFilePath"), c.str("downloadStatus"), c.int("progressPercent"), c.str("fileSizeLabel"),
        c.str("downloadErrorMessage"), c.long("downloadedAt"), c.str("quality")
    )

    private fun Cursor.str(column: String): String = getString(getColumnIndexOrThrow(column))
    private fun Cursor.int(column: String): Int = getInt(getColumnIndexOrThrow(column))
    private fun Cursor.long(column: String): Long = getLong(getColumnIndexOrThrow(column))
    private fun Cursor.bool(column: String): Boolean = getInt(getColumnIndexOrThrow(column)) == 1
}
