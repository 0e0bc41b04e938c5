/*
 * Sets up shared state when the process starts: the settings store goes in a static field, and
 * PasswordDB keeps the opened database in its own static instance.
 */
package com.calsavo.passwordmanager.app

import android.app.Application
import android.content.Context
import com.calsavo.passwordmanager.model.PasswordDB

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Must run before any screen reads App.sharedPrefs, because reading the lateinit field
        // earlier throws.
        sharedPrefs = SharedPrefs(this)
        // PasswordDB.isLocked() takes no context, so the database opens here.
        PasswordDB.open(this)
    }

    companion object {
        lateinit var sharedPrefs: SharedPrefs
    }
}

class SharedPrefs(context: Context) {
    private val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Read from the preferences on every get; apply writes the new value asynchronously.
     */
    var showPasswords: Boolean
        get() = prefs.getBoolean("showPasswords", false)
        set(value) = prefs.edit().putBoolean("showPasswords", value).apply()
}
