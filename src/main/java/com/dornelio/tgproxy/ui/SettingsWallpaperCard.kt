/*
 * Renders the collapsible wallpaper settings card. It reads every wallpaper setting from the
 * shared preferences manager as Compose state and works out from the stored URI and type whether a
 * photo, video or shader background is active. It passes that state, plus local flags and slider
 * values, down to separate sections for photo, video and shader modes. Those flags and slider
 * states are created once here and passed by reference, so a value changed in one section is seen
 * by the card and by every other section. Picker results, preset taps, preset deletion and the
 * particles switch write through the preferences manager or helpers that receive it, and the
 * collected flows then recompose the card. Below the mode sections come the reset confirmation, a
 * scrolling preset strip and the particles toggle.
 */
package com.dornelio.tgproxy.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandHorizontally
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkHorizontally
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dornelio.tgproxy.DornelioApplication
import com.dornelio.tgproxy.R
import com.dornelio.tgproxy.service.AgslShaderPreset
import com.dornelio.tgproxy.service.WallpaperPreset
import com.dornelio.tgproxy.ui.icon.DornelioIcon
import com.dornelio.tgproxy.ui.theme.LocalCardShape
import com.dornelio.tgproxy.ui.theme.amoledBorder
import com.dornelio.tgproxy.ui.theme.horizontalFadingEdges
import com.dornelio.tgproxy.ui.theme.mtprotoAccent
import com.dornelio.tgproxy.ui.theme.springPress
import com.dornelio.tgproxy.ui.theme.textMuted
import com.dornelio.tgproxy.ui.theme.textWhite
import kotlinx.coroutines.launch

@Composable
fun SettingsWallpaperCard(
    accentColor: Color = mtprotoAccent,
    autoExpand: Boolean = false,
    onInfoClick: (String) -> Unit
) {
    val haptic = LocalHapticFeedback.current
    // Jobs started from the media picker and from preset taps run in this scope, so they are
    // cancelled if the card leaves composition.
    val coroutineScope = rememberCoroutineScope()
    // The manager comes from the application singleton rather than a parameter, so the card needs
    // that instance to exist before it composes.
    val prefs = DornelioApplication.instance.prefsManager

    val cardShape = LocalCardShape.current
    // Keyed on autoExpand: the saved expanded flag survives recreation, but a new autoExpand value
    // discards it and starts again from that value.
    var isWallpaperExpanded by rememberSaveable(autoExpand) { mutableStateOf(autoExpand) }

    // collectAsState() with no initial value works only on a StateFlow, so the first frame already
    // shows the stored values rather than a placeholder.
    val customBgUri by prefs.customBackgroundUriFlow.collectAsState()
    val customBgRevision by prefs.customBackgroundRevisionFlow.collectAsState()
    val customBgType by prefs.customBackgroundTypeFlow.collectAsState()
    // Kept as a State object rather than a delegated value, so the video section receives the
    // State itself and reads its current value when it composes.
    val customBgVideoPowerSave = prefs.customBackgroundVideoPowerSaveFlow.collectAsState()
    val customBgVideoMetadata = prefs.customBackgroundVideoMetadataFlow.collectAsState()
    val customBgBlurDp by prefs.customBackgroundBlurFlow.collectAsState()
    val customBgDimFactor by prefs.customBackgroundDimFlow.collectAsState()
    val customBgParticlesEnabled by prefs.customBackgroundParticlesFlow.collectAsState()
    val wallpaperActivePresetId by prefs.customBackgroundActivePresetIdFlow.collectAsState()
    val userPresets by prefs.customBackgroundUserPresetsFlow.collectAsState()

    // Recomputed only when the user preset list changes. Built-ins always come first, so user
    // presets are appended after them in the strip.
    val allPresets = remember(userPresets) {
        WallpaperPreset.BUILTIN_PRESETS + userPresets
    }

    // Kept as State objects so the shader section and the parallax section can read and observe
    // these values themselves.
    val activeShaderPreset = prefs.wallpaperShaderPresetFlow.collectAsState()
    val shaderSpeed by prefs.wallpaperShaderSpeedFlow.collectAsState()
    val wallpaperParallaxEnabled = prefs.wallpaperParallaxEnabledFlow.collectAsState()
    val parallaxDepth by prefs.wallpaperParallaxDepthFlow.collectAsState()

    // These flags are held with remember, not rememberSaveable, so the processing flag, error
    // text, open save form and draft title are lost when the activity is recreated.
    val showResetConfirm = remember { mutableStateOf(false) }
    val showSavePresetCard = remember { mutableStateOf(false) }
    val newPresetTitle = remember { mutableStateOf("") }
    val isProcessing = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }

    // Each slider draft is keyed on its stored value. While the stored value stays the same, edits
    // to the draft survive recomposition. When the stored value changes, a new draft seeded from
    // it replaces the old one.
    val sliderBlur = remember(customBgBlurDp) { mutableFloatStateOf(customBgBlurDp) }
    val sliderDim = remember(customBgDimFactor) { mutableFloatStateOf(customBgDimFactor) }
    val sliderShaderSpeed = remember(shaderSpeed) { mutableFloatStateOf(shaderSpeed) }
    val sliderParallaxDepth = remember(parallaxDepth) { mutableFloatStateOf(parallaxDepth) }

    // A null uri, returned when the picker closes without a choice, is ignored, so nothing is
    // cleared or changed.
    val mediaPickerLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.PickVisualMedia()
    ) { uri ->
        if (uri != null) {
            coroutineScope.launch {
                // The job writes its progress, error and reset-confirm flag back through the card's states.
                setCustomMediaWallpaperFromPicker(prefs, uri, haptic, isProcessing, errorMsg, showResetConfirm)
            }
        }
    }

    // A blank or null URI counts as no custom background, so every custom-only branch below stays
    // off.
    val hasCustomBackground = !customBgUri.isNullOrBlank()
    val isVideoBackground = customBgType == "video"
    val isShaderBackground = customBgType == "shader"
    // Photo is the fallback for any stored type other than "video" or "shader", including a null
    // type, as long as the URI is non-blank.
    val isPhotoBackground = hasCustomBackground && !isVideoBackground && !isShaderBackground

    // The preview file path is read again only when the URI, revision or type changes. It is null
    // when the manager has no preview file.
    val cacheFileId = remember(customBgUri, customBgRevision, customBgType) {
        prefs.wallpaperPreviewFile?.absolutePath
    }
    val customBackgroundImage = rememberWallpaperImage(cacheFileId, customBgRevision)

    // Shader is checked first and does not need a URI. A stored type of "shader" with a blank URI
    // still gives SHADER, even though hasCustomBackground is false.
    val currentMediaType = when {
        isShaderBackground -> WallpaperMediaType.SHADER
        isVideoBackground -> WallpaperMediaType.VIDEO
        hasCustomBackground -> WallpaperMediaType.PHOTO
        else -> null
    }
    // Keyed on the active media type. Picking a video, for example, changes the key from PHOTO to
    // VIDEO and the tab jumps to match. With no custom background the tab starts on PHOTO.
    val selectedTab = rememberSaveable(currentMediaType) {
        mutableStateOf(currentMediaType ?: WallpaperMediaType.PHOTO)
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(cardShape)
            .background(Color.Transparent)
            .border(1.dp, amoledBorder, cardShape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // weight with fill = false lets the title group shrink on narrow widths, so the
            // collapse button keeps its space at the end of the row.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Box(
                    modifier = Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(10.dp)),
                    contentAlignment = Alignment.Center
                ) {
                    // The icon takes the accent color only while a custom background is set.
                    val iconColor = if (hasCustomBackground) accentColor else textWhite
                    // The last argument is 1f while a picker or preset job has isProcessing set,
                    // and 0f otherwise.
                    WallpaperGlyph(
                        iconColor,
                        Modifier.size(20.dp),
                        if (isProcessing.value) 1f else 0f
                    )
                }

                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_title),
                            color = textWhite,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Box(
                            modifier = Modifier
                                .size(18.dp)
                                .clip(CircleShape)
                                .springPress()
                                .clickable {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    // Hands the fixed key "custom_wallpaper_info" to the caller,
                                    // which decides what to show.
                                    onInfoClick("custom_wallpaper_info")
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            DornelioIcon(
                                id = R.drawable.ic_info_circle,
                                modifier = Modifier.size(14.dp),
                                contentDescription = null,
                                tint = textMuted
                            )
                        }
                    }
                    // The one-line status appears only while the card is collapsed, because the
                    // expanded body shows the full controls instead.
                    if (!isWallpaperExpanded) {
                        Text(
                            text = when {
                                isShaderBackground -> {
                                    // This when is used as an expression with no else branch, so
                                    // it must cover every AgslShaderPreset value. A new preset
                                    // value will not compile until it gets a label here.
                                    val presetName = when (activeShaderPreset.value) {
                                        AgslShaderPreset.PERSPECTIVE_GRID -> stringResource(R.string.settings_customization_wallpaper_shader_grid)
                                        AgslShaderPreset.DIGITAL_STREAM -> stringResource(R.string.settings_customization_wallpaper_shader_stream)
                                        AgslShaderPreset.SCANLINES -> stringResource(R.string.settings_customization_wallpaper_shader_scanlines)
                                    }
                                    stringResource(R.string.settings_customization_wallpaper_shader_active) + " · " + presetName
                                }
                                // The video label needs a non-blank URI as well. A shader type
                                // wins over this branch because it is tested first.
                                hasCustomBackground && isVideoBackground -> stringResource(R.string.settings_customization_wallpaper_active_video)
                                hasCustomBackground -> stringResource(R.string.settings_customization_wallpaper_active_image)
                                else -> stringResource(R.string.settings_customization_wallpaper_default)
                            },
                            color = if (hasCustomBackground) accentColor else textMuted,
                            fontSize = 11.5.sp,
                            lineHeight = 14.sp
                        )
                    }
                }
            }

            // Only the local expanded flag changes here. Nothing is written to preferences.
            SettingsCollapseButton(
                expanded = isWallpaperExpanded,
                onToggle = { isWallpaperExpanded = !isWallpaperExpanded },
                accentColor = accentColor
            )
        }

        AnimatedVisibility(
            visible = isWallpaperExpanded,
            enter = expandVertically() + fadeIn(),
            exit = shrinkVertically() + fadeOut()
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = stringResource(R.string.settings_customization_wallpaper_desc),
                    color = textMuted,
                    fontSize = 12.sp,
                    lineHeight = 16.sp
                )
                // The red error line appears whenever errorMsg is non-null. The picker job and
                // preset apply both receive errorMsg and can set it.
                AnimatedVisibility(
                    visible = errorMsg.value != null,
                    enter = expandVertically(tween(220)) + fadeIn(tween(200)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(180))
                ) {
                    // The fallback to an empty string keeps Text fed while the error line animates
                    // out after errorMsg returns to null.
                    Text(text = errorMsg.value ?: "", color = Color.Red, fontSize = 12.sp)
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .padding(3.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The list is fixed, so the three animateColorAsState calls in the loop always
                    // run in the same order and keep their animation state between recompositions.
                    listOf(
                        WallpaperMediaType.PHOTO to R.string.settings_customization_wallpaper_mode_photo,
                        WallpaperMediaType.VIDEO to R.string.settings_customization_wallpaper_mode_video,
                        WallpaperMediaType.SHADER to R.string.settings_customization_wallpaper_mode_shader
                    ).forEach { (tab, labelResId) ->
                        val isSelected = selectedTab.value == tab
                        val bgColor by animateColorAsState(
                            if (isSelected) accentColor.copy(alpha = 0.16f) else Color.Transparent,
                            label = "tab_bg"
                        )
                        val borderColor by animateColorAsState(
                            if (isSelected) accentColor.copy(alpha = 0.65f) else Color.Transparent,
                            label = "tab_border"
                        )
                        val textColor by animateColorAsState(
                            if (isSelected) textWhite else textMuted,
                            label = "tab_text"
                        )
                        // Tapping a tab only changes the visible section. The stored media type
                        // stays as it is until media or a preset is actually applied.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(9.dp))
                                .background(bgColor)
                                .border(1.dp, borderColor, RoundedCornerShape(9.dp))
                                .springPress(onClick = {
                                    haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    selectedTab.value = tab
                                })
                                .padding(vertical = 8.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = stringResource(labelResId),
                                color = textColor,
                                fontSize = 11.5.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1
                            )
                        }
                    }
                }

                // Exactly one of these three mode sections is visible at a time, because each is
                // tied to a different value of selectedTab.
                AnimatedVisibility(
                    visible = selectedTab.value == WallpaperMediaType.PHOTO,
                    enter = expandVertically(tween(240)) + fadeIn(tween(220)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(160))
                ) {
                    PhotoModeSection(
                        isPhotoBackground = isPhotoBackground,
                        customBackgroundImage = customBackgroundImage,
                        sliderBlur = sliderBlur,
                        sliderDim = sliderDim,
                        isProcessing = isProcessing,
                        haptic = haptic,
                        mediaPickerLauncher = mediaPickerLauncher,
                        showResetConfirm = showResetConfirm,
                        accentColor = accentColor,
                        prefs = prefs
                    )
                }
                AnimatedVisibility(
                    visible = selectedTab.value == WallpaperMediaType.VIDEO,
                    enter = expandVertically(tween(240)) + fadeIn(tween(220)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(160))
                ) {
                    // The video section gets the same sliderBlur and sliderDim objects as the
                    // photo section, so a draft value set in one is what the other shows.
                    SettingsWallpaperCardContent(
                        isVideo = isVideoBackground,
                        wallpaperImage = customBackgroundImage,
                        sliderBlur = sliderBlur,
                        sliderDim = sliderDim,
                        videoMetadata = customBgVideoMetadata,
                        isProcessing = isProcessing,
                        haptic = haptic,
                        mediaPickerLauncher = mediaPickerLauncher,
                        showResetConfirm = showResetConfirm,
                        accentColor = accentColor,
                        prefs = prefs,
                        videoPowerSave = customBgVideoPowerSave
                    )
                }
                AnimatedVisibility(
                    visible = selectedTab.value == WallpaperMediaType.SHADER,
                    enter = expandVertically(tween(240)) + fadeIn(tween(220)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(160))
                ) {
                    // The shader section is built as an object and then drawn by passing this
                    // AnimatedVisibility scope to its Content function.
                    SettingsWallpaperCardShaderContent(
                        isShader = isShaderBackground,
                        accentColor = accentColor,
                        activeShaderPreset = activeShaderPreset,
                        haptic = haptic,
                        prefs = prefs,
                        showResetConfirm = showResetConfirm,
                        sliderShaderSpeed = sliderShaderSpeed,
                        sliderDim = sliderDim
                    ).Content(this)
                }
                // The parallax controls show on both the photo and the video tab and are hidden
                // only on the shader tab.
                AnimatedVisibility(
                    visible = selectedTab.value != WallpaperMediaType.SHADER,
                    enter = expandVertically(tween(240)) + fadeIn(tween(220)),
                    exit = shrinkVertically(tween(180)) + fadeOut(tween(160))
                ) {
                    SettingsWallpaperCardContent(
                        accentColor = accentColor,
                        parallaxEnabled = wallpaperParallaxEnabled,
                        haptic = haptic,
                        prefs = prefs,
                        sliderParallaxDepth = sliderParallaxDepth
                    )
                }

                // The picker job, preset apply and the mode sections all receive this flag.
                // ResetConfirmSection gets the same State and can close it.
                AnimatedVisibility(
                    visible = showResetConfirm.value,
                    enter = expandVertically() + fadeIn(),
                    exit = shrinkVertically() + fadeOut()
                ) {
                    ResetConfirmSection(
                        haptic = haptic,
                        prefs = prefs,
                        showResetConfirm = showResetConfirm
                    )
                }

                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = stringResource(R.string.settings_customization_presets_title),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The save-preset button appears only while a custom background exists,
                        // since the default background has nothing to save.
                        AnimatedVisibility(
                            visible = hasCustomBackground,
                            enter = fadeIn(tween(200)) + expandHorizontally(tween(200)),
                            exit = fadeOut(tween(160)) + shrinkHorizontally(tween(160))
                        ) {
                            // The button toggles the form below. A second tap closes a form that
                            // is already open.
                            SavePresetButton(
                                accentColor = accentColor,
                                isProcessing = isProcessing,
                                haptic = haptic,
                                onClick = { showSavePresetCard.value = !showSavePresetCard.value }
                            )
                        }
                    }

                    AnimatedVisibility(
                        visible = showSavePresetCard.value,
                        enter = expandVertically() + fadeIn(),
                        exit = shrinkVertically() + fadeOut()
                    ) {
                        // SavePresetAnimatedContent returns a composable that takes the
                        // AnimatedVisibility scope. It is called at once with this scope.
                        SavePresetAnimatedContent(
                            accentColor = accentColor,
                            isShader = isShaderBackground,
                            isVideo = isVideoBackground,
                            sliderDim = sliderDim,
                            sliderBlur = sliderBlur,
                            newPresetTitle = newPresetTitle,
                            haptic = haptic,
                            coroutineScope = coroutineScope,
                            prefs = prefs,
                            showSavePresetCard = showSavePresetCard
                        )(this)
                    }

                    // The fade edges below follow this scroll state, so each edge fades only while
                    // content is hidden past that edge.
                    val presetsScrollState = rememberScrollState()
                    // At scroll position 0 with overflowing presets, the start fade animates to
                    // 0dp and the end fade to 24dp. Once the strip is scrolled to the end, these
                    // reverse to 16dp and 0dp.
                    val startFadeWidth by animateDpAsState(
                        if (presetsScrollState.canScrollBackward) 16.dp else 0.dp,
                        tween(180),
                        label = "presetStartFade"
                    )
                    val endFadeWidth by animateDpAsState(
                        if (presetsScrollState.canScrollForward) 24.dp else 0.dp,
                        tween(180),
                        label = "presetEndFade"
                    )

                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .horizontalFadingEdges(startFadeWidth, endFadeWidth)
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .horizontalScroll(presetsScrollState),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // One card is drawn per preset in list order, built-ins first, inside
                            // a horizontally scrolling row.
                            allPresets.forEach { preset ->
                                // The built-in default preset is active whenever no custom wallpaper is set.
                                val isActive = if (preset.id == "builtin_default_amoled") {
                                    !hasCustomBackground
                                } else {
                                    // Any other preset is active only when a custom background
                                    // exists and its id matches the stored active id. After the
                                    // background is cleared, a stale stored id no longer
                                    // highlights a user preset, because hasCustomBackground is
                                    // false.
                                    hasCustomBackground && wallpaperActivePresetId == preset.id
                                }
                                WallpaperPresetCard(
                                    preset = preset,
                                    isActive = isActive,
                                    accentColor = accentColor,
                                    onSelect = {
                                        coroutineScope.launch {
                                            // Applying runs as a coroutine and gets the same
                                            // processing, error and reset-confirm states that the
                                            // media picker uses.
                                            applyWallpaperPreset(prefs, preset, haptic, isProcessing, errorMsg, showResetConfirm)
                                        }
                                    },
                                    onDelete = if (!preset.isBuiltIn) {
                                        {
                                            // Only user presets get a delete action. Built-ins
                                            // pass null, so their cards get no delete callback.
                                            // Deleting updates the user preset flow, which
                                            // rebuilds allPresets and drops the card.
                                            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                                            prefs.deleteUserPreset(preset.id)
                                        }
                                    } else null
                                )
                            }
                        }
                    }
                }

                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color.Transparent)
                        .border(1.dp, amoledBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // fill = false lets the label column give up width so the switch at the end of
                    // the row is not pushed off.
                    Column(modifier = Modifier.weight(1f, fill = false)) {
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_particles),
                            color = textWhite,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            text = stringResource(R.string.settings_customization_wallpaper_particles_desc),
                            color = textMuted,
                            fontSize = 11.sp,
                            lineHeight = 14.sp
                        )
                    }
                    // The switch shows the stored value. A tap writes the new value to
                    // preferences, and the switch changes once the particles flow emits it.
                    InertialSpringSwitch(
                        checked = customBgParticlesEnabled,
                        onCheckedChange = { checked ->
                            haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                            prefs.setWallpaperParticlesEnabled(checked)
                        }
                    )
                }
            }
        }
    }
}
