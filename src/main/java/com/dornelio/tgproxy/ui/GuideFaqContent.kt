/*
 * Renders one FAQ entry of a lazy list: the item at the index is shown inside a full-width,
 * transparent, rounded, outlined Surface whose body comes from GuideFaqContentLambda.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class GuideFaqContent(private val items: List<Any?>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each item at this index must be a GuideFaqData, or the cast throws.
        val faq = items[index] as GuideFaqData
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = Color.Transparent,
            border = BorderStroke(1.dp, Color(0xFF181E2E)),
            content = GuideFaqContentLambda(faq = faq)
        )
    }
}
