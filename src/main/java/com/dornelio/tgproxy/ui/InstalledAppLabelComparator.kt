/*
 * Sorts installed apps alphabetically by label, ignoring case by lowercasing with the root locale.
 */
package com.dornelio.tgproxy.ui

import java.util.Locale

internal class InstalledAppLabelComparator : Comparator<InstalledAppItem> {
    override fun compare(a: InstalledAppItem, b: InstalledAppItem): Int =
        compareValues(a.label.lowercase(Locale.ROOT), b.label.lowercase(Locale.ROOT))
}
