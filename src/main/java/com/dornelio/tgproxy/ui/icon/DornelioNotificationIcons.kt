/*
 * Holds icon outlines as SVG path-data string constants, with coordinates staying roughly between
 * 2 and 22.
 */
package com.dornelio.tgproxy.ui.icon

public object DornelioNotificationIcons {
    public const val PATH_STAT_PROXY_CONNECTED_CONTOUR: String =
        "M12,2.5 L19.5,5.5 V12 C19.5,16.5 15.5,19.8 12,21.5 C8.5,19.8 4.5,16.5 4.5,12 V5.5 Z M12,6.5 V8.5 M12,14.5 V16.5"

    /**
     * Draws a dot as a circle of radius 1.25 centred at 12,11.5, built from two half-circle arcs
     * because a single arc cannot close on itself.
     */
    public const val PATH_STAT_PROXY_CONNECTED_POINT: String =
        "M12,11.5m-1.25,0a1.25,1.25 0 1,0 2.5,0a1.25,1.25 0 1,0 -2.5,0"

    public const val PATH_STAT_PROXY_ERROR: String =
        "M14.5,19 H16 L20.5,11 L16,3 H8 L3.5,11 L8,19 H9.5 M8.5,7.5 L15.5,14.5 M15.5,7.5 L8.5,14.5"

    /**
     * The closing h0.01 is a near-zero segment meant to show as the exclamation dot.
     */
    public const val PATH_STAT_PROXY_WARNING: String =
        "M10.7,4.8 C11.3,3.7 12.7,3.7 13.3,4.8 L20.7,17.8 C21.3,18.9 20.6,20 19.4,20 H4.6 C3.4,20 2.7,18.9 3.3,17.8 Z M12,8.5 V13.5 M12,16.5 h0.01"

    /**
     * The dial arc ends at 12.01 rather than 12 because an SVG arc whose start and end coincide is
     * dropped.
     */
    public const val PATH_STAT_TIMER: String =
        "M10,2 H14 M12,2 V4.5 M12,4.5 A8.5,8.5 0 1,0 12.01,4.5 M12,8 V13 H16.5"

    public const val PATH_STAT_UPDATE: String =
        "M3.5,15 C5.5,12.5 7.5,11.2 9.5,11 M14.5,11 C16.5,11.2 18.5,12.5 20.5,15 M9.5,20.5 H14.5 M12,20.5 V3.5 M7,8.5 L12,3.5 L17,8.5"

    public const val PATH_PORT_CONFLICT: String =
        "M2.5,12 H8 M4.5,8 H7.5 L9.5,10 M4.5,16 H7.5 L9.5,14 M21.5,12 H16 M19.5,8 H16.5 L14.5,10 M19.5,16 H16.5 L14.5,14 M13.5,4.5 L10.5,11.5 L13.5,12.5 L10.5,19.5"

    public const val PATH_NOTIF_STOP: String =
        "M8,2.5 H16 L21.5,8 V16 L16,21.5 H8 L2.5,16 V8 Z M8.5,8.5 H15.5 V15.5 H8.5 Z"

    public const val PATH_QS_PROXY: String =
        "M12,2.5 L14,7.5 L20.5,17.5 L13.5,15 L12,14 L10.5,15 L3.5,17.5 L10,7.5 Z M12,2.5 V14 M2.5,11.5 C2.5,9.3 6.7,7.5 12,7.5 C17.3,7.5 21.5,9.3 21.5,11.5 C21.5,13.7 17.3,15.5 12,15.5 C6.7,15.5 2.5,13.7 2.5,11.5 Z"
}
