package com.dornelio.tgproxy.core

/**
 * Five DCs, all on port 443. Only DC 2 and DC 4 are marked as production. The text fields are
 * display labels.
 */
fun defaultTelegramDcs(): List<TelegramDcBenchmark> = listOf(
    TelegramDcBenchmark(1, "DC 1", "США, Майами", "Резервный узел", "149.154.175.50", 443, isProductionDc = false),
    TelegramDcBenchmark(2, "DC 2", "Европа, Амстердам", "Сообщения и звонки", "149.154.167.51", 443, isProductionDc = true),
    TelegramDcBenchmark(3, "DC 3", "США, Майами", "Американский шлюз", "149.154.175.100", 443, isProductionDc = false),
    TelegramDcBenchmark(4, "DC 4", "Европа, Амстердам", "Медиа и файлы", "149.154.167.91", 443, isProductionDc = true),
    TelegramDcBenchmark(5, "DC 5", "Азия, Сингапур", "Азиатский регион", "91.108.56.130", 443, isProductionDc = false)
)
