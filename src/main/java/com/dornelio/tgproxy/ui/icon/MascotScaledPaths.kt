/*
 * Groups the plane, wing shadow, cat and eyes Compose paths into one value.
 */
package com.dornelio.tgproxy.ui.icon

import androidx.compose.ui.graphics.Path

private data class MascotScaledPaths(
  val planePath: Path,
  val wingShadowPath: Path,
  val catPath: Path,
  val eyesPath: Path,
)
