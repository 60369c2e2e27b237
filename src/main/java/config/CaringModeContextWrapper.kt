package config

import android.content.Context
import android.content.ContextWrapper
import android.content.res.Configuration

/**
 * The activity's base context, with the caring-mode font scale in its configuration while the mode
 * is enabled.
 */
class CaringModeContextWrapper(base: Context, config: CaringModeConfig) : ContextWrapper(
    if (config.enabled) {
        base.createConfigurationContext(
            Configuration(base.resources.configuration).apply { fontScale = config.fontScale }
        )
    } else {
        base
    }
)
