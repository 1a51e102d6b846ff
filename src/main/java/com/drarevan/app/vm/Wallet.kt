/*
 * Turns user input, either a 12/24-word mnemonic or a 0x hex private key, into a secp256k1 key
 * pair. It also derives the address, signs messages with the Ethereum signed-message prefix, and
 * stores the private key encrypted under filesDir. isMnemonic picks the branch for both isValid
 * and keyPair, so keyPair expects input that isValid accepted. save and load share cipher(), which
 * creates the AES key file on first use. load turns any failure into null.
 */
package com.drarevan.app.vm

import android.content.Context
import java.io.File
import java.math.BigInteger
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.ECKeyPair
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils
import org.web3j.crypto.Sign
import org.web3j.utils.Numeric

/**
 * 钱包登录用的密钥:BIP-39 助记词(按 m/44'/60'/0'/0/0 推导)或 0x 私钥,以太坊 personal-sign 签名,
 * 以及只留在本机的加密保存:AES-GCM,其 256 位密钥存在应用私有目录(filesDir)。
 */
internal object Wallet {
    /**
     * One SecureRandom supplies the mnemonic entropy, the AES key and every IV.
     */
    private val random = SecureRandom()
    /**
     * Only a lowercase "0x" prefix matches. Input starting "0X" is still routed to the key branch
     * by isMnemonic, but fails here, so isValid rejects it.
     */
    private val keyPattern = Regex("0x[0-9a-fA-F]{64}")
    /**
     * Encodes m/44'/60'/0'/0/0. The third element is HARDENED_BIT alone, which is index 0
     * hardened.
     */
    private val path = intArrayOf(44 or Bip32ECKeyPair.HARDENED_BIT, 60 or Bip32ECKeyPair.HARDENED_BIT,
        Bip32ECKeyPair.HARDENED_BIT, 0, 0)

    /** 新钱包:128 位熵 → 12 个词。 */
    fun newMnemonic(): String = MnemonicUtils.generateMnemonic(ByteArray(16).also { random.nextBytes(it) })

    /** 不以 0x 开头的输入按助记词看(决定提示哪一句)。 */
    fun isMnemonic(input: String) = !input.trim().startsWith("0x", ignoreCase = true)

    /**
     * "  Abandon   ABANDON " becomes ["abandon", "abandon"]. Blank input becomes [""], one word,
     * which isValid rejects.
     */
    private fun words(input: String) = input.trim().lowercase().split(Regex("\\s+"))

    /** 助记词:12 或 24 个词、都在英文词表内且校验和对;私钥:0x + 64 位十六进制,且不全为 0。 */
    fun isValid(input: String): Boolean = if (isMnemonic(input)) {
        // The word count is checked before the checksum, so three valid words still fail.
        words(input).size in setOf(12, 24) && MnemonicUtils.validateMnemonic(words(input).joinToString(" "))
    } else {
        // "0x" + 63 zeros + "1" passes. All zeros match the pattern but are rejected by signum.
        keyPattern.matches(input.trim()) && BigInteger(input.trim().substring(2), 16).signum() != 0
    }

    /** 合法输入([isValid])的密钥对。 */
    fun keyPair(input: String): ECKeyPair = if (isMnemonic(input)) {
        // The seed uses an empty passphrase, so the same words always give the same key.
        val seed = MnemonicUtils.generateSeed(words(input).joinToString(" "), "")
        Bip32ECKeyPair.deriveKeyPair(Bip32ECKeyPair.generateKeyPair(seed), path)
    } else {
        // The hex after "0x" is parsed as a positive integer and used directly as the private key.
        ECKeyPair.create(BigInteger(input.trim().substring(2), 16))
    }

    /**
     * Keys.getAddress returns 40 hex digits without a prefix, so "0x" is added here.
     */
    fun address(key: ECKeyPair) = "0x" + Keys.getAddress(key)

    /** personal-sign:r ‖ s ‖ v 的 0x 十六进制(65 字节)。 */
    fun sign(key: ECKeyPair, message: String): String {
        // signPrefixedMessage hashes the message with the standard Ethereum signed-message prefix
        // and length before signing.
        val s = Sign.signPrefixedMessage(message.toByteArray(), key)
        // 32 bytes of r, 32 of s and 1 of v give 65 bytes, or 132 characters including "0x".
        return Numeric.toHexString(s.r + s.s + s.v)
    }

    private fun file(ctx: Context, name: String) = File(ctx.filesDir, name)

    private fun cipher(ctx: Context, mode: Int, iv: ByteArray): Cipher {
        val k = file(ctx, "wallet.key")
        // Deleting wallet.key makes an existing wallet.enc undecryptable: a fresh key is written
        // and load returns null.
        if (!k.exists()) k.writeBytes(ByteArray(32).also { random.nextBytes(it) })
        // In GCM mode, encryption appends a 128-bit tag, and decryption throws if the tag does not
        // match.
        return Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, SecretKeySpec(k.readBytes(), "AES"), GCMParameterSpec(128, iv)) }
    }

    fun exists(ctx: Context) = file(ctx, "wallet.enc").exists()

    /** 私钥加密存进 filesDir/wallet.enc(12 字节 IV + 密文)。 */
    fun save(ctx: Context, key: ECKeyPair) {
        val iv = ByteArray(12).also { random.nextBytes(it) }
        // Padding the key to 32 bytes keeps keys with leading zeros at a fixed length, so the file
        // is 12 + 32 + 16 = 60 bytes.
        file(ctx, "wallet.enc").writeBytes(iv + cipher(ctx, Cipher.ENCRYPT_MODE, iv).doFinal(Numeric.toBytesPadded(key.privateKey, 32)))
    }

    /** 本机保存的钱包;没有或解不开时为 null。 */
    fun load(ctx: Context): ECKeyPair? = runCatching {
        val b = file(ctx, "wallet.enc").readBytes()
        // The first 12 bytes are the IV and the rest is ciphertext plus tag. A missing file is
        // read before cipher() runs, so its failure also ends in null.
        ECKeyPair.create(cipher(ctx, Cipher.DECRYPT_MODE, b.copyOf(12)).doFinal(b, 12, b.size - 12))
    }.getOrNull()
}
