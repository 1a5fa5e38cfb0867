/*
 * Builds the About screen in code as a vertical column inside a ScrollView: icon, app name,
 * version, environment version and changelog. The environment version is read through a root shell
 * while onCreate runs, and the changelog comes from the assets folder.
 */
package torritix.toolkit.ui

import android.os.Bundle
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import torritix.toolkit.R
import torritix.toolkit.Root

class AboutActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 程序内关于：图标 + 名字 + 版本 + assets/change_log.txt
        val pad = 40
        // Padding values are raw pixels, not dp: 60 on top and 40 on the other sides.
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, pad + 20, pad, pad)
        }
        val icon = ImageView(this).apply { setImageResource(R.drawable.ic_launcher) }
        val name = TextView(this).apply {
            text = getString(R.string.AppName); textSize = 22f; setPadding(0, 16, 0, 4)
        }
        val ver = TextView(this).apply {
            val vn = packageManager.getPackageInfo(packageName, 0).versionName
            text = "v$vn（重写版）"; setTextColor(0xFF666666.toInt())
        }
        // 环境版本：root 下读 /data/local/tmp/mxtoolkit/.ver，未授权显示提示
        val envVer = TextView(this).apply {
            // The su call runs on the UI thread during onCreate. Without a root grant no shell is
            // invoked and v stays empty. An empty result, whether from no grant, a missing file or
            // an exception, shows the same not-granted text.
            val v = runCatching {
                if (Root.isRoot()) Root.suString("cat /data/local/tmp/mxtoolkit/.ver 2>/dev/null").trim() else ""
            }.getOrDefault("")
            text = if (v.isEmpty()) "ENV_VERSION = 未授权" else "ENV_VERSION = $v"
            textSize = 12f; setTextColor(0xFF999999.toInt()); setPadding(0, 2, 0, 2)
        }
        val logTitle = TextView(this).apply {
            text = getString(R.string.about_app); setPadding(0, 40, 0, 20); textSize = 15f
        }
        val log = TextView(this).apply {
            // A missing or unreadable change_log.txt leaves the log blank instead of failing
            // onCreate.
            text = runCatching { assets.open("change_log.txt").bufferedReader().use { it.readText() } }.getOrDefault("")
            textSize = 13f; setTextColor(0xFF666666.toInt())
        }
        // Only the icon gets explicit 220x220 pixel params; the other views take the layout's
        // default params.
        root.addView(icon, LinearLayout.LayoutParams(220, 220))
        root.addView(name); root.addView(ver); root.addView(envVer)
        root.addView(logTitle); root.addView(log)
        // The column is wrapped in a ScrollView so a long changelog can scroll.
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
