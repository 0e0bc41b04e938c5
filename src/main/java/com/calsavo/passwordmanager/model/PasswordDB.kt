package com.calsavo.passwordmanager.model

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

data class PasswordEntry(val title: String, val password: String) : Serializable

// The file holds the salt, empty while no password was ever set, then the entries, AES-GCM
// encrypted under a key derived from the password when there is a salt. The password isn't stored.
class PasswordDB private constructor(private var salt: ByteArray, private var key: SecretKey?) {

    val passwordEntries = ArrayList<PasswordEntry>()

    fun saveChanges(context: Context) {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(passwordEntries) }
        var data = bytes.toByteArray()
        if(key != null) {
            val cipher = Cipher.getInstance(CIPHER)
            cipher.init(Cipher.ENCRYPT_MODE, key)
            data = cipher.iv + cipher.doFinal(data)
        }
        ObjectOutputStream(file(context).outputStream()).use {
            it.writeObject(salt)
            it.writeObject(data)
        }
    }

    fun lock(context: Context, password: String) {
        salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        key = deriveKey(password, salt)
        saveChanges(context)
        instance = null
    }

    companion object {
        private const val CIPHER = "AES/GCM/NoPadding"

        // The open database; null while locked.
        var instance: PasswordDB? = null

        fun isLocked() = instance == null

        // Opens the stored database, which stays locked when it has a password.
        fun open(context: Context) {
            instance = read(context, null)
        }

        fun unlock(context: Context, password: String): Boolean {
            instance = read(context, password)
            return instance != null
        }

        fun reset(context: Context): PasswordDB {
            instance = PasswordDB(ByteArray(0), null)
            instance!!.saveChanges(context)
            return instance!!
        }

        private fun file(context: Context) = File(context.filesDir, "passwords.db")

        private fun deriveKey(password: String, salt: ByteArray): SecretKey {
            val spec = PBEKeySpec(password.toCharArray(), salt, 10000, 256)
            return SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded, "AES")
        }

        // Null when the entries need a password and it is missing or wrong.
        private fun read(context: Context, password: String?): PasswordDB? {
            if(!file(context).exists())
                return PasswordDB(ByteArray(0), null)
            val input = ObjectInputStream(file(context).inputStream())
            val salt = input.readObject() as ByteArray
            var data = input.use { it.readObject() as ByteArray }
            var key: SecretKey? = null
            if(salt.isNotEmpty()) {
                key = deriveKey(password ?: return null, salt)
                val cipher = Cipher.getInstance(CIPHER)
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, data, 0, 12))
                data = try { cipher.doFinal(data, 12, data.size - 12) } catch(e: GeneralSecurityException) { return null }
            }
            val db = PasswordDB(salt, key)
            @Suppress("UNCHECKED_CAST")
            db.passwordEntries.addAll(ObjectInputStream(data.inputStream()).readObject() as List<PasswordEntry>)
            return db
        }
    }
}
