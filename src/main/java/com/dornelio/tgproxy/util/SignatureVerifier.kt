/*
 * Classifies the running app, or an APK file on disk, as an official release, a debug build or
 * unofficial. For the running app, verify trusts NativeProxy's engine check only when the package
 * name matches, falls back to the debuggable flag, and caches the first verdict. The overloads
 * that take remote hashes return that same cached verdict. For an APK, verifyApkFile hashes its
 * first signing certificate with SHA-256 and compares it against a reference rebuilt by XOR-ing
 * paired byte tables. On a debuggable build, it also accepts an APK whose first certificate hash
 * matches the running app's.
 */
package com.dornelio.tgproxy.util

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.dornelio.tgproxy.core.NativeProxy
import java.io.File
import java.security.MessageDigest

object SignatureVerifier {
    @Volatile
    private var isEnvironmentProfileDecoyValid = true
    @Volatile
    private var cachedStatus: SignatureStatus? = null

    private val MASK_A = byteArrayOf(0xA5.toByte(), 0x5A, 0x3C, 0xC3.toByte(), 0x96.toByte(), 0x69, 0x0F, 0xF0.toByte(), 0x55, 0xAA.toByte(), 0x33, 0xCC.toByte(), 0x0F, 0xF0.toByte(), 0x5A, 0xA5.toByte())
    private val MASK_B = byteArrayOf(0x3C, 0xC3.toByte(), 0x5A, 0xA5.toByte(), 0x96.toByte(), 0x69, 0xF0.toByte(), 0x0F, 0xAA.toByte(), 0x55, 0xCC.toByte(), 0x33, 0xF0.toByte(), 0x0F, 0xA5.toByte(), 0x5A)

    private val ENC_A = byteArrayOf(0xA5.toByte(), 0x68, 0x55, 0x08, 0xE6.toByte(), 0x7B, 0xD0.toByte(), 0xC7.toByte(), 0x34, 0x4D, 0xE0.toByte(), 0x5E, 0x76, 0xAC.toByte(), 0x99.toByte(), 0xF0.toByte())
    private val ENC_B = byteArrayOf(0x3E, 0x80.toByte(), 0x63, 0x01, 0x24, 0x72, 0xCF.toByte(), 0xBA.toByte(), 0xDF.toByte(), 0xF1.toByte(), 0x05, 0x18, 0x3C, 0xD2.toByte(), 0x80.toByte(), 0x4C)

    /**
     * Rebuilds the 32-byte reference as 64 uppercase hex digits with no separators. Bytes 0–15 are
     * ENC_A XOR MASK_A, and bytes 16–31 are ENC_B XOR MASK_B, paired by index.
     */
    private fun getOfficialKeyCleanHex(): String {
        val combinedObfuscated = ByteArray(32)
        for (i in 0 until 16) {
            // toInt sign-extends negative bytes, but toByte keeps only the low eight bits, so the
            // result is a plain bytewise XOR.
            combinedObfuscated[i] = (ENC_A[i].toInt() xor MASK_A[i].toInt()).toByte()
            combinedObfuscated[16 + i] = (ENC_B[i].toInt() xor MASK_B[i].toInt()).toByte()
        }
        // For a negative Byte, %X prints the unsigned value, so (0x80).toByte() gives "80", not
        // "FFFFFF80".
        return combinedObfuscated.joinToString("") { "%02X".format(it) }
    }

    @JvmStatic
    private fun verifyDecoyEnvironment(context: Context): Boolean {
        val appInfo = context.applicationInfo
        if (!isEnvironmentProfileDecoyValid) return false

        val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        return !isDebuggable
    }

    /**
     * 验证当前安装的 App 签名状态。
     */
    fun verify(context: Context): SignatureStatus {
        // The cache is checked before the context is read, so a later call with another context
        // still gets the first result.
        cachedStatus?.let { return it }

        val status = try {
            val appInfo = context.applicationInfo
            val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            
            val isOfficialPackageId = context.packageName == "com.dornelio.tgproxy"
            // A renamed package can never reach OFFICIAL_RELEASE, even if the native check would
            // pass.
            val isAuthenticInEngine = isOfficialPackageId && NativeProxy.isEngineAuthorized()
            
            // An authorized official package wins even when debuggable. Otherwise a debuggable
            // build is DEBUG_BUILD.
            if (isAuthenticInEngine) {
                SignatureStatus.OFFICIAL_RELEASE
            } else if (isDebuggable) {
                SignatureStatus.DEBUG_BUILD
            } else {
                SignatureStatus.UNOFFICIAL_MODIFIED
            }
        } catch (t: Throwable) {
            SignatureStatus.UNOFFICIAL_MODIFIED
        }

        cachedStatus = status
        return status
    }

    fun verify(context: Context, expectedRemoteHash: String): SignatureStatus {
        // 忽略远程哈希，直接使用本地验证结果
        return verify(context)
    }

    fun verify(context: Context, expectedRemoteHashes: List<String>): SignatureStatus {
        // 忽略远程哈希，直接使用本地验证结果
        return verify(context)
    }

    fun getSecurityReportJson(): String {
        return NativeProxy.getSecurityPostureReportJson()
    }

    fun verifyApkFile(context: Context, apkFile: File, expectedRemoteHashes: List<String>? = null): SignatureStatus {
        return try {
            val signatures = getApkFileSignatures(context, apkFile)
            // An archive that can't be parsed also arrives here, because getApkFileSignatures
            // turns failures into an empty list.
            if (signatures.isEmpty()) {
                return SignatureStatus.UNOFFICIAL_MODIFIED
            }
            // Only the first certificate is compared. With several signers this is the first entry
            // of apkContentsSigners; otherwise it is the first entry of the signing history.
            val apkHash = hashSha256(signatures[0])
            // hashSha256 returns "AB:CD:…" form, and stripping the colons gives "ABCD…", which
            // matches getOfficialKeyCleanHex.
            val apkCleanHash = apkHash.replace(":", "").uppercase()

            val officialCleanHex = getOfficialKeyCleanHex()
            val isOfficial = apkCleanHash == officialCleanHex

            // 检查当前上下文是否为调试模式，如果为调试模式，则允许与当前调试版签名的文件通过
            val isCurrentDebug = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Only debuggable builds do this extra PackageManager lookup of the app's own
            // certificate.
            val isCurrentDebugHash = if (isCurrentDebug) {
                val selfSignatures = getAppSignatures(context)
                if (selfSignatures.isNotEmpty()) {
                    val selfCleanHash = hashSha256(selfSignatures[0]).replace(":", "").uppercase()
                    selfCleanHash == apkCleanHash
                } else {
                    false
                }
            } else {
                false
            }

            when {
                // The official key is checked first, so it yields OFFICIAL_RELEASE even when the
                // running build is debuggable.
                isOfficial -> SignatureStatus.OFFICIAL_RELEASE
                isCurrentDebugHash -> SignatureStatus.DEBUG_BUILD
                else -> SignatureStatus.UNOFFICIAL_MODIFIED
            }
        } catch (e: Exception) {
            SignatureStatus.UNOFFICIAL_MODIFIED
        }
    }

    /**
     * From API 28 this reads SigningInfo, taking the current signers when there are several and
     * the rotation history otherwise. Older releases read the signatures field. A null result or
     * any exception gives an empty list.
     */
    private fun getApkFileSignatures(context: Context, apkFile: File): List<ByteArray> {
        val pm = context.packageManager
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info?.signingInfo
                signingInfo?.let {
                    if (it.hasMultipleSigners()) {
                        it.apkContentsSigners?.map { s -> s.toByteArray() }
                    } else {
                        it.signingCertificateHistory?.map { s -> s.toByteArray() }
                    }
                } ?: emptyList()
            } else {
                val info = pm.getPackageArchiveInfo(apkFile.absolutePath, PackageManager.GET_SIGNATURES)
                val sigs = info?.signatures
                sigs?.map { s -> s.toByteArray() } ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Returns either the colon-separated hash or a message string rather than throwing, so callers
     * can't tell the two apart by type.
     */
    fun getSignatureSha256(context: Context): String {
        return try {
            val signatures = getAppSignatures(context)
            if (signatures.isNotEmpty()) {
                hashSha256(signatures[0])
            } else {
                "Failed to extract signature"
            }
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    /**
     * Performs the same extraction as getApkFileSignatures, but for the installed package looked
     * up by its own name.
     */
    private fun getAppSignatures(context: Context): List<ByteArray> {
        val pm = context.packageManager
        val packageName = context.packageName
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo = info.signingInfo
                signingInfo?.let {
                    if (it.hasMultipleSigners()) {
                        it.apkContentsSigners?.map { s -> s.toByteArray() }
                    } else {
                        it.signingCertificateHistory?.map { s -> s.toByteArray() }
                    }
                } ?: emptyList()
            } else {
                val info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                val sigs = info.signatures
                sigs?.map { s -> s.toByteArray() } ?: emptyList()
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * The 32 digest bytes become 64 uppercase hex digits joined by 31 colons, which gives 95
     * characters.
     */
    private fun hashSha256(bytes: ByteArray): String {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(bytes)
        return digest.joinToString(":") { "%02X".format(it) }
    }
}
