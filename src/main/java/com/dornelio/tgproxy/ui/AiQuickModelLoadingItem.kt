/*
 * Renders one small outlined text row for a lazy list, choosing the message from the shared
 * catalog-loading flag. While the flag is true it says the model catalog is being requested.
 * Otherwise it says no models were found and that a model ID can be typed by hand.
 */
package com.dornelio.tgproxy.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AiQuickModelLoadingItem(
    private val isLoadingCatalog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
    // Reading the state inside composition subscribes this row to it, so when the flag flips to
    // false the row recomposes with the not-found message.
    if (isLoadingCatalog.value) {
        Text(
            text = "Запрос каталога моделей...",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline
        )
    } else {
        Text(
            text = "Модели не найдены. Вы можете ввести ID модели вручную.",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline
        )
    }
    }
}
