package com.dornelio.tgproxy.core

/** The APK builds a release carries: one per processor family, or the universal one. */
enum class ApkType(val title: String, val description: String, val abi: String?) {
    UNIVERSAL("Universal", "Every processor in one package; the largest download.", null),
    ARM64_V8A("arm64-v8a", "64-bit ARM: most phones of recent years.", "arm64-v8a"),
    ARMEABI_V7A("armeabi-v7a", "32-bit ARM: older and low-end phones.", "armeabi-v7a"),
    X86_64("x86_64", "64-bit x86: emulators and some tablets.", "x86_64");

    companion object {
        /** The type a release file is built for, from its name ("app-arm64-v8a-release.apk"). */
        fun fromFileName(name: String): ApkType =
            entries.firstOrNull { it.abi != null && name.contains(it.abi, ignoreCase = true) } ?: UNIVERSAL

        /** The package that fits the device best: its first ABI with a build of its own. */
        fun forAbis(supportedAbis: List<String>): ApkType =
            supportedAbis.firstNotNullOfOrNull { abi -> entries.firstOrNull { it.abi == abi } } ?: UNIVERSAL
    }
}
