package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Accent colours of the app; the lower-case names the screens also use point at the same values.
val ElectricCyan = Color(0xFF00D8F0)
val EmeraldNeon = Color(0xFF16D98A)
val VioletSwarm = Color(0xFF8C6BFF)
@get:JvmName("electricCyanAlias") val electricCyan get() = ElectricCyan
@get:JvmName("emeraldNeonAlias") val emeraldNeon get() = EmeraldNeon
@get:JvmName("violetSwarmAlias") val violetSwarm get() = VioletSwarm

val amberPulse = Color(0xFFFFB020)
val warningOrange = Color(0xFFFF8A1F)
val vibrantGreen = Color(0xFF3DDC5A)
val coralError = Color(0xFFFF5A5F)
val errorRed = Color(0xFFE53935)
val dangerRed = Color(0xFFD32F2F)
val accentRedBorder = Color(0x99FF5A5F)
val onSurfaceVariantAlpha70 = Color(0xB3A9B4C2)
