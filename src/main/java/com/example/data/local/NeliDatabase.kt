/*
 * The app's local SQLite database file (neli.db) with the tables for downloads, accounts, the
 * watchlist, the saved Firebase config and device subscriptions. One instance serves the app.
 */
package com.example.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class NeliDatabase internal constructor(context: Context) : SQLiteOpenHelper(context, "neli.db", null, 1) {
    private val dao = NeliMediaDao(this)

    fun mediaDao(): NeliMediaDao = dao

    // Columns carry the entity property names; SQLite keeps each value with its own type.
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE downloads (id TEXT PRIMARY KEY, mediaId, title, type, genre, duration, posterUrl, streamUrl, localFilePath, downloadStatus, progressPercent, fileSizeLabel, downloadErrorMessage, downloadedAt, quality)")
        db.execSQL("CREATE TABLE user_accounts (uid TEXT PRIMARY KEY, realName, email, passwordHash, firebaseToken, idToken, profileImagePath, isVerified, isActive, isLoggedIn, createdAt, updatedAt, lastLoginAt)")
        db.execSQL("CREATE TABLE watchlist (id TEXT PRIMARY KEY, title, posterUrl, genre, type, addedAt)")
        db.execSQL("CREATE TABLE firebase_config (id INTEGER PRIMARY KEY, projectId, apiKey, databaseUrl, updatedAt)")
        db.execSQL("CREATE TABLE device_subscriptions (deviceIpAddress TEXT PRIMARY KEY, deviceId, isVerified, planId, planTitle, amountTzs, phoneNumber, orderId, activatedAtMs, expiresAtMs, linkedUserUid, linkedUserEmail, linkedUserName, updatedAtMs)")
    }

    // Version 1 is the only schema so far.
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    companion object {
        @Volatile private var instance: NeliDatabase? = null

        fun getInstance(context: Context): NeliDatabase =
            instance ?: synchronized(this) { instance ?: NeliDatabase(context.applicationContext).also { instance = it } }
    }
}
