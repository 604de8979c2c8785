/*
 * Lists the worker manager's tabs in order, each with its title string resource.
 */
package com.dornelio.tgproxy.ui

import com.dornelio.tgproxy.R

enum class ManagerSection(val titleRes: Int) {
    WORKERS(R.string.wm_tab_workers),
    DEPLOY(R.string.wm_tab_deploy),
    SHARE(R.string.wm_tab_share),
    SCANNER(R.string.wm_tab_scanner),
    GUIDE(R.string.wm_tab_guide),
}
