/*
 * Encrypts and decrypts text with AES-CBC under a hex-written key, with MD5 and Base64 string
 * helpers alongside.
 */
package com.lannovan.id4ort

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * AES-256-CBC with the 64-hex-character key; the text travels as Base64 (no line breaks) of the
 * random IV followed by the cipher text.
 */
object AESEncryption {
    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // Each two hex characters make one byte: "0aff" gives 0x0A, 0xFF, and 64 characters give
        // the 32 bytes of an AES-256 key.
        val keyBytes = key.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply { init(mode, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv)) }
    }

    fun encryptData(text: String, key: String): String {
        // A fresh random IV is drawn per call, so the same text encrypts differently each time.
        val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
        return Base64.encodeToString(iv + cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    fun decryptData(text: String, key: String): String {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        // The first 16 bytes are the IV and the rest is the cipher text; input shorter than 16
        // bytes cannot be split and fails.
        return String(cipher(Cipher.DECRYPT_MODE, key, bytes.copyOf(16)).doFinal(bytes, 16, bytes.size - 16))
    }
}

/**
 * Gives the lowercase hex digest, always 32 characters.
 */
fun String.toMD5(): String = MessageDigest.getInstance("MD5").digest(toByteArray()).joinToString("") { "%02x".format(it) }

fun String.encodeBase64(): String = Base64.encodeToString(toByteArray(), Base64.NO_WRAP)

fun String.decodeBase64(): String = String(Base64.decode(this, Base64.NO_WRAP))
