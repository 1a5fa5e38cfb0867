/*
 * Mutable record of one app's metadata, state flags, icon and selection mark, keyed by its fixed
 * package name.
 */
package torritix.toolkit

import android.graphics.drawable.Drawable

data class AppEntry(
    val pkg: String,
    var label: String = "",
    var versionName: String = "",
    var versionCode: Long = 0,
    var isSystem: Boolean = false,
    var isFrozen: Boolean = false,
    var installed: Boolean = true,
    var firstInstall: Long = 0,
    var lastUpdate: Long = 0,
    var backupCount: Int = 0,
    var icon: Drawable? = null,
    var checked: Boolean = false
) {
    /**
     * An empty label shows as pkg.
     */
    val displayLabel: String get() = label.ifEmpty { pkg }
}
