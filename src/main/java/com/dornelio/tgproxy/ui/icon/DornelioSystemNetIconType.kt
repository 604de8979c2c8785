/*
 * Enumerates system and network icon kinds as plain constants without data.
 */
package com.dornelio.tgproxy.ui.icon

public enum class DornelioSystemNetIconType {
  VPN,
  GLOBE,
  SPLIT_TUNNEL,
  POWER,
  TIMER,

  WATCHDOG_CLOCK,
  CPU_ANTIFREEZE,
  OEM_STARTUP,
  AUTO_SELECT,
  GLOBAL_ANYCAST,


  ;
}
