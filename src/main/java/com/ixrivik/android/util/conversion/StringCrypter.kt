package com.ixrivik.android.util.conversion

import android.util.Base64

import com.ixrivik.android.wrapper.StandardCharsets

import java.security.GeneralSecurityException
import java.security.NoSuchAlgorithmException
import java.util.regex.Pattern

import javax.crypto.Cipher
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class StringCrypter {

    inner class StringCrypterException(
        message: String,
        cause: Throwable,
    ) : Exception(message, cause)

    companion object {
        private val SALT = "REPLACE_WITH_KEY" // 16 bytes
        /**
         * AES picks its key size from the byte length, so the string must encode to 16, 24 or 32
         * bytes, or init fails.
         */
        private val KEY: SecretKeySpec = SecretKeySpec(SALT.toByteArray(), "AES")
        private val SPLIT_CHARACTER = ":"
        private val SPLIT_REGEX = Pattern.quote(SPLIT_CHARACTER)
        private val ALGORITHM = "AES/CBC/PKCS5Padding" // Derived from AES + BlockCipher + Padding
    }

    /**
     * Encrypt a given plain string using AES encrypt/decrypt.
     *
     * @param plain
     * The source String to encrypt
     *
     * @return The encrypted text and the initialization vector, both Base64 encoded and separated with a colon.
     *
     * @throws StringCrypterException
     * If the source String cannot be encrypted.
     */
    @Throws(StringCrypterException::class)
    fun encrypt(plain: String): String {

        try {
            val cipher = getCipher()
            // No IV is passed, so the cipher generates a random one; encrypting the same text
            // twice gives different output.
            cipher.init(Cipher.ENCRYPT_MODE, KEY)
            // The IV has to be read back here and stored alongside the ciphertext, because
            // decryption cannot succeed without it.
            val iv = cipher.parameters.getParameterSpec(IvParameterSpec::class.java)
            val encrypted = cipher.doFinal(plain.toByteArray(StandardCharsets.UTF_8))
            // The output has the form "<base64 IV>:<base64 ciphertext>". The colon is safe as a
            // separator because Base64 never produces it.
            return byteToString(iv.iv) + SPLIT_CHARACTER + byteToString(encrypted)
        } catch (e: GeneralSecurityException) {
            throw StringCrypterException("Failed to encrypt string.", e)
        } catch (e: NullPointerException) {
            throw StringCrypterException("Failed to encrypt string.", e)
        }
    }

    /**
     * Decrypt a given hidden string using AES encrypt/decrypt.
     *
     * @param hidden
     * The source String to decrypt. MUST BE the result of the encrypt function.
     *
     * @return The plain text.
     *
     * @throws StringCrypterException
     * If the source String cannot be decrypted.
     */
    @Throws(StringCrypterException::class)
    fun decrypt(hidden: String): String {
        try {
            // Retrieve initialization vector from encrypted value
            val iv = hidden.split(SPLIT_REGEX.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            val encryptedText = hidden.split(SPLIT_REGEX.toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[1]

            val cipher = getCipher()
            // The IV must be the 16 bytes written by encrypt. Any other length throws an
            // InvalidAlgorithmParameterException.
            cipher.init(Cipher.DECRYPT_MODE, KEY, IvParameterSpec(stringToByte(iv)))
            // A wrong key or corrupted text usually fails the padding check with
            // BadPaddingException, which is a GeneralSecurityException.
            val original = cipher.doFinal(stringToByte(encryptedText))
            return String(original, StandardCharsets.UTF_8)
        } catch (e: GeneralSecurityException) {
            throw StringCrypterException("Failed to decrypt string.", e)
        } catch (e: NullPointerException) {
            throw StringCrypterException("Failed to decrypt string.", e)
        } catch (e: ArrayIndexOutOfBoundsException) {
            throw StringCrypterException("Failed to decrypt string.", e)
        }
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    private fun getCipher(): Cipher {
        return Cipher.getInstance(ALGORITHM)
    }

    private fun byteToString(encryptedBytes: ByteArray): String {
        return Base64.encodeToString(encryptedBytes, Base64.NO_WRAP)
    }

    private fun stringToByte(iv: String): ByteArray {
        // Malformed Base64 throws IllegalArgumentException, which none of the catch blocks above
        // handle.
        return Base64.decode(iv, Base64.NO_WRAP)
    }
}
