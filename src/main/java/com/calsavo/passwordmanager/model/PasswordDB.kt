/*
 * Keeps the password list in memory as one static instance and stores it in a single private file.
 * open or unlock builds the instance through read. Callers then edit passwordEntries, and
 * saveChanges rewrites the whole file. lock sets a new salt and key, saves, and clears the
 * instance, so isLocked is true until unlock succeeds. reset replaces everything with an empty
 * database that has no password.
 */
package com.calsavo.passwordmanager.model

import android.content.Context
import java.io.*
import java.security.SecureRandom
import javax.crypto.*
import javax.crypto.spec.*

data class PasswordEntry(val title: String, val password: String) : Serializable

// The file holds the salt, empty while no password was ever set, and the entries, AES-GCM encrypted
// under a key derived from the password when there is a salt. The password itself is never stored.
class PasswordDB private constructor(private var salt: ByteArray, private var key: SecretKey?) {

    /**
     * Callers change this list directly; nothing reaches the file until saveChanges is called.
     */
    val passwordEntries = ArrayList<PasswordEntry>()

    fun saveChanges(context: Context) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(passwordEntries) }
        var data = bytes.toByteArray()
        key?.let {
            val cipher = cipher(Cipher.ENCRYPT_MODE, it, null)
            // The stored data is the IV the cipher chose, followed by the ciphertext and tag; read
            // takes the first 12 bytes as the IV.
            data = cipher.iv + cipher.doFinal(data)
        }
        // Salt and data are written as one serialized Pair, replacing the previous file.
        ObjectOutputStream(file(context).outputStream()).use { it.writeObject(salt to data) }
    }

    fun lock(context: Context, password: String) {
        // A new random 16-byte salt on every lock, so the same password derives a different key
        // each time.
        salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        key = deriveKey(password, salt)
        saveChanges(context)
        // Dropping the instance removes the key and entries from memory, so only the password can
        // reopen the file.
        instance = null
    }

    companion object {
        var instance: PasswordDB? = null

        fun isLocked() = instance == null

        // A database with a password stays locked.
        fun open(context: Context) {
            instance = read(context, null)
        }

        fun unlock(context: Context, password: String): Boolean {
            instance = read(context, password)
            // False for a missing or wrong password, which leaves the instance null and so locked.
            return instance != null
        }

        /**
         * Overwrites the file with an empty salt and no entries, so the old entries and password
         * are gone.
         */
        fun reset(context: Context) = PasswordDB(ByteArray(0), null).also {
            it.saveChanges(context)
            instance = it
        }

        private fun file(context: Context) = File(context.filesDir, "passwords.db")

        // A null iv lets encryption pick a new one.
        private fun cipher(mode: Int, key: SecretKey, iv: ByteArray?) =
            Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, key, iv?.let { GCMParameterSpec(128, it) }) }

        /**
         * PBKDF2 with 10000 iterations yields 256 bits, which are used directly as an AES-256 key.
         */
        private fun deriveKey(password: String, salt: ByteArray) = SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10000, 256)).encoded, "AES")

        // Null when the entries need a password and it is missing or wrong.
        private fun read(context: Context, password: String?): PasswordDB? {
            if(!file(context).exists())
                // With no file yet, the database is empty and unlocked, and nothing is written
                // until the first save.
                return PasswordDB(ByteArray(0), null)
            var (salt, data) = ObjectInputStream(file(context).inputStream()).use { it.readObject() as Pair<ByteArray, ByteArray> }
            // An empty salt means the data is not encrypted and any password is ignored; with a
            // salt, a null password returns null.
            val key = if(salt.isEmpty()) null else deriveKey(password ?: return null, salt)
            if(key != null)
                // A wrong password derives another key, so the GCM tag check fails and the
                // exception turns into null.
                data = runCatching { cipher(Cipher.DECRYPT_MODE, key, data.copyOf(12)).doFinal(data, 12, data.size - 12) }.getOrElse { return null }
            return PasswordDB(salt, key).apply { passwordEntries.addAll(ObjectInputStream(data.inputStream()).readObject() as List<PasswordEntry>) }
        }
    }
}
