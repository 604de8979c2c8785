/*
 * Lists the 17 telemetry icon kinds (12 DIAG_ and 5 SPEED_) that TelemetryIconLambda36 stores as
 * its type.
 */
package com.dornelio.tgproxy.ui.icon

enum class DornelioTelemetryIconType {
    DIAG_ANTENNA,
    DIAG_BUFFERBLOAT,
    DIAG_CLOUDFLARE,
    DIAG_DELIVERY,
    DIAG_FILES,
    DIAG_FORMULA,
    DIAG_JITTER,
    DIAG_MEDIA,
    DIAG_PROTOCOL,
    DIAG_RTT,
    DIAG_VOIP,
    DIAG_WORKER,
    SPEED_AUTO,
    SPEED_ECO,
    SPEED_BALANCED,
    SPEED_TURBO,
    SPEED_ULTRA;
}
