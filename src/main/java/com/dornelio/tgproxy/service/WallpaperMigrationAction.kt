/*
 * Lists the three outcomes that WallpaperDefaultMigrationPlanner.plan can return.
 */
package com.dornelio.tgproxy.service

enum class WallpaperMigrationAction { NOOP_ALREADY_MIGRATED, RESET_SILENT_TO_BLACK, PRESERVE_CUSTOM_AND_RESET_TO_BLACK }
