/*
 * Describes a central button choice by id and title resource, with isCustom defaulting to false.
 */
package com.dornelio.tgproxy.ui.icon

data class CentralButtonPreset(
  val id: String,
  val titleRes: Int,
  val isCustom: Boolean = false,
)
