/*
 * Wraps the "settings" SharedPreferences file as typed properties, each reading its key with a
 * default and writing back asynchronously through apply(). The preferences open lazily on first
 * access, so AppContext must be initialized before any property is used.
 */
package torritix.toolkit

import android.content.Context
import android.content.SharedPreferences
import core.AppContext

/** 持久化设置 */
object Prefs {
    private val sp: SharedPreferences by lazy {
        AppContext.context.getSharedPreferences("settings", Context.MODE_PRIVATE)
    }

    /**
     * The null fallback repeats the default, so the getter never returns null.
     */
    var backupHome: String
        get() = sp.getString("backup_home", "/sdcard/备份工具箱") ?: "/sdcard/备份工具箱"
        set(v) = sp.edit().putString("backup_home", v).apply()

    var backupExt: String
        get() = sp.getString("backup_ext", ".tar.zst") ?: ".tar.zst"
        set(v) = sp.edit().putString("backup_ext", v).apply()

    /**
     * Out-of-range levels are clamped on write, so 25 is stored as 19 and 0 as 1; the default is
     * 3.
     */
    var compressLevel: Int
        get() = sp.all["compress_level"].toString().toIntOrNull() ?: 3
        set(v) = sp.edit().putInt("compress_level", v.coerceIn(1, 19)).apply()

    var backupSelf: Boolean
        get() = sp.getBoolean("backup_self", false)
        set(v) = sp.edit().putBoolean("backup_self", v).apply()

    var displayTime: Boolean
        get() = sp.getBoolean("display_time", true)
        set(v) = sp.edit().putBoolean("display_time", v).apply()

    var displaySystemApp: Boolean
        get() = sp.getBoolean("display_system_app", false)
        set(v) = sp.edit().putBoolean("display_system_app", v).apply()

    var reverseOrder: Boolean
        get() = sp.getBoolean("reverse_order", false)
        set(v) = sp.edit().putBoolean("reverse_order", v).apply()

    /**
     * Stored as a raw integer with no range check, unlike compressLevel.
     */
    var sortBy: Int
        get() = sp.getInt("sort", 0)
        set(v) = sp.edit().putInt("sort", v).apply()

    var compatibilityMode: Boolean
        get() = sp.getBoolean("compatibility_mode", false)
        set(v) = sp.edit().putBoolean("compatibility_mode", v).apply()

    /**
     * Stored under the key show_app_description, not a key that matches the property name.
     */
    var introShown: Boolean
        get() = sp.getBoolean("show_app_description", false)
        set(v) = sp.edit().putBoolean("show_app_description", v).apply()

    var tutorialShown: Boolean
        get() = sp.getBoolean("tutorial_shown", false)
        set(v) = sp.edit().putBoolean("tutorial_shown", v).apply()

    var permissionCenterDone: Boolean
        get() = sp.getBoolean("permission_center_done", false)
        set(v) = sp.edit().putBoolean("permission_center_done", v).apply()
}
