package com.dornelio.tgproxy.core

/** What kind of app a known port holder is; ranks candidates in the port-conflict report. */
enum class KnownAppCategory { PROXY, VPN, LOCAL_SERVER }
