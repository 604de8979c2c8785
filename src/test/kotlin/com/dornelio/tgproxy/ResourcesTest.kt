/*
 * Robolectric test that a string resolves, and formats its argument, through the application
 * context.
 */
package com.dornelio.tgproxy

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun pinnedStringResolvesThroughContext() {
        val context = RuntimeEnvironment.getApplication()
        // Pins the generated id to one exact value, so the test fails if the resources assign this
        // name another id.
        assertEquals(0x7F0E0768, R.string.snake_title)
        assertEquals("Snake", context.getString(R.string.snake_title))
        assertEquals("Cause: boom", context.getString(R.string.crash_report_cause_prefix, "boom"))
    }
}
