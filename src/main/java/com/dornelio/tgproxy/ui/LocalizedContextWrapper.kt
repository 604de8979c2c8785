/*
 * Builds a context whose resources and assets come from a copy of the base configuration with
 * another locale, while the other calls still go to the base context.
 */
package com.dornelio.tgproxy.ui

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.content.res.Resources

private class LocalizedContextWrapper(
    baseContext: Context,
    private val configContext: Context,
) : ContextWrapper(baseContext) {

    override fun getResources(): Resources {
        return configContext.resources
    }

    override fun getAssets(): AssetManager {
        return configContext.assets
    }
}

/** [base] with the resources of [language] (a language tag); an empty tag keeps [base] as it is. */
internal fun localizedContext(base: Context, language: String): Context {
    if (language.isEmpty()) return base
    // Copying keeps every other setting and leaves the base context's own configuration unchanged.
    val config = android.content.res.Configuration(base.resources.configuration)
    config.setLocale(java.util.Locale.forLanguageTag(language))
    return LocalizedContextWrapper(base, base.createConfigurationContext(config))
}
