/*
 * Three possible states for an icon component.
 */
package com.dornelio.tgproxy.service

enum class IconComponentState {
    DEFAULT,
    ENABLED,
    DISABLED,
}
