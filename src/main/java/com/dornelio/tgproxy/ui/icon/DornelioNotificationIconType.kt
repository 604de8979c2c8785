/*
 * Enumerates notification icon kinds as plain constants with no attached data.
 */
package com.dornelio.tgproxy.ui.icon

public enum class DornelioNotificationIconType {
  PROXY_CONNECTED,
  PROXY_ERROR,
  PROXY_WARNING,

  TIMER,
  UPDATE,

  NOTIF_STOP,
  QS_PROXY,


  ;
}
