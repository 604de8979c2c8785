package com.dornelio.tgproxy.ui.icon
