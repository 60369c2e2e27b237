package config

/**
 * Caring (elder-friendly) mode: while enabled, screens of BaseCaringModeActivity draw text at
 * fontScale.
 */
data class CaringModeConfig(val enabled: Boolean = false, val fontScale: Float = 1f)
