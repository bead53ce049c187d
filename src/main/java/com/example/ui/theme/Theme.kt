/*
 * Builds a dark and a light Material 3 colour scheme from the accent colours and hands one of them
 * to MaterialTheme according to the darkTheme flag.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Takes the accents from Color.kt unchanged; any role not named here keeps darkColorScheme's
 * default.
 */
private val DarkColors = darkColorScheme(
    primary = ElectricCyan,
    onPrimary = Color(0xFF00161A),
    secondary = EmeraldNeon,
    tertiary = VioletSwarm,
    error = coralError,
    background = Color(0xFF0B0F17),
    surface = Color(0xFF121826),
    surfaceVariant = Color(0xFF1C2333),
    onSurfaceVariant = Color(0xFFA9B4C2)
)

/**
 * Uses darker hues of its own for the three accent roles, and errorRed instead of coralError.
 */
private val LightColors = lightColorScheme(
    primary = Color(0xFF00838F),
    secondary = Color(0xFF00875A),
    tertiary = Color(0xFF5B3FD1),
    error = errorRed,
    background = Color(0xFFF6F8FB),
    surface = Color.White,
    surfaceVariant = Color(0xFFE4E9F0),
    onSurfaceVariant = Color(0xFF4A5566)
)

/** The app's theme: dark or light as uiState.isDarkTheme says (toggleDarkTheme flips it). */
@Composable
fun AriaNgStudioTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    // Only the colour scheme depends on darkTheme.
    MaterialTheme(colorScheme = if (darkTheme) DarkColors else LightColors, content = content)
}
