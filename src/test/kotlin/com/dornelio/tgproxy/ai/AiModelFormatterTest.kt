/*
 * Tests of AiModelFormatter.formatShortName, which turns raw model ids into short display names.
 */
package com.dornelio.tgproxy.ai

import org.junit.Assert.assertEquals
import org.junit.Test

class AiModelFormatterTest {
    @Test
    fun exactNamesWinOverPatterns() {
        // Surrounding spaces are trimmed before the exact lookup, and blank input gives an empty
        // string.
        assertEquals("GPT-4o Mini", AiModelFormatter.formatShortName(" openai/gpt-4o-mini "))
        assertEquals("", AiModelFormatter.formatShortName("   "))
    }

    @Test
    fun patternsStripProviderAndSpecSuffixes() {
        // Provider prefixes, "-instruct", version tags such as "-v0.1", "-preview" and ":free" are
        // dropped, and sizes are upper-cased, so "3b" becomes "3B".
        assertEquals("Llama 3.2 3B", AiModelFormatter.formatShortName("@cf/meta/llama-3.2-3b-instruct"))
        assertEquals("Mistral 7B", AiModelFormatter.formatShortName("@cf/mistral/mistral-7b-instruct-v0.1"))
        assertEquals("Gemini 1.0 Pro", AiModelFormatter.formatShortName("gemini-1.0-pro-preview"))
        assertEquals("Phi 3 Mini", AiModelFormatter.formatShortName("microsoft/phi-3-mini:free"))
    }

    @Test
    fun qwenKeepsItsOwnVersion() {
        // "qwen3" is split into "Qwen 3", while "qwen1.5" keeps its dotted version.
        assertEquals("Qwen 3 235B", AiModelFormatter.formatShortName("qwen/qwen3-235b"))
        assertEquals("Qwen 1.5 7B", AiModelFormatter.formatShortName("@cf/qwen/qwen1.5-7b"))
    }
}
