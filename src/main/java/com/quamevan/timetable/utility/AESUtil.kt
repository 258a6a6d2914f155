/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, using the UTF-8 bytes of
 * a fixed key as the AES key and carrying the ciphertext as Base64 text. decrypt undoes encrypt
 * only when both use the same key and Base64 flags.
 */
package com.quamevan.timetable.utility

import android.util.Base64

import java.nio.charset.Charset
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object AESUtil {
    private const val KEY = "YOUR_AES_KEY_16B"
    fun encrypt(sSrc: String): String? {
        val raw = KEY.toByteArray(charset("utf-8"))
        val skeySpec = SecretKeySpec(raw, "AES")
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec)
        val encrypted = cipher.doFinal(sSrc.toByteArray(charset("utf-8")))
        // Base64.DEFAULT breaks long output into lines, and the matching decode in decrypt accepts
        // those breaks.
        return Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    fun decrypt(sSrc: String): String? {
        try {
            val raw = KEY.toByteArray(charset("utf-8"))
            val skeySpec = SecretKeySpec(raw, "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, skeySpec)
            val encrypted1 = Base64.decode(sSrc, Base64.DEFAULT)
            val original = cipher.doFinal(encrypted1)
            return String(original, charset("utf-8"))
        } catch (ex: Exception) {

        }
        // Any failure, such as bad Base64, bad padding or a mismatched key, lands here and returns
        // null instead of throwing, whereas encrypt lets its exceptions propagate.
        return null
    }
}
