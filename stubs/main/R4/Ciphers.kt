// Stand-in for the secure-storage plugin's cipher choices.
package R4

/** How the storage key would be wrapped. There is no Android keystore here, so it is only kept. */
enum class a_2 { RSA_ECB_PKCS1Padding, RSA_ECB_OAEPwithSHA_256andMGF1Padding }

/** How values are encrypted: the javax.crypto transformation and its IV length. */
enum class c_2(val transformation: String, val ivLength: Int) {
    AES_CBC_PKCS7Padding("AES/CBC/PKCS5Padding", 16),
    AES_GCM_NoPadding("AES/GCM/NoPadding", 12)
}
