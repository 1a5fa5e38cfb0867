/*
 * Builds a scrollable tutorial screen entirely in code, with no XML layout. A fixed list of
 * title/description pairs becomes numbered heading and body TextViews inside one vertical
 * LinearLayout. After the steps come a red warning card, an amber tip card and a button that
 * closes the activity. All views are built once in onCreate, and only the static step list is kept
 * as state.
 */
package torritix.toolkit.ui

import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import torritix.toolkit.R

/**
 * 新手教程：逐步说明完整使用流程（代码布局，零 XML）。
 */
class TutorialActivity : AppCompatActivity() {

    /**
     * Each Pair is (title, description). List order is display order and sets the step numbers, so
     * inserting an entry renumbers every step after it.
     */
    private val steps = listOf(
        "授权 Root" to "首次打开软件会弹出 Root(超级用户)授权请求，请选择「允许」。\n" +
                "如果没弹出或误点了拒绝，请到 KernelSU / Magisk 的超级用户列表里，" +
                "给「阿青备份工具」开启授权，然后重新打开本软件。",
        "设置备份目录" to "主页最上方「备份目录」一行显示备份保存位置，长按它可以修改（支持内置存储、SD卡、U盘）。\n" +
                "所有备份文件都保存在该目录的 AppBackup 文件夹里。\n" +
                "注意：选择目录时要选「AppBackup 所在的那一层」，不要点进 AppBackup 文件夹里面再确定，否则会识别不到备份。",
        "备份应用" to "右上角「⋮」菜单 → 新建应用备份：\n" +
                "1. 用顶部搜索快速找到要备份的应用\n" +
                "2. 勾选应用，右侧三个框是分区（默认全选）：\n" +
                "apk＝安装程序（相当于安装包）\n" +
                "user＝你的存档、账号、设置\n" +
                "data＝游戏资源素材（模型/图片/音效）\n" +
                "3. 点底部「备份」按钮，等待进度完成即可",
        "查看备份" to "主页每个应用名称下方显示「N个备份」和最后一次备份时间。\n" +
                "点应用进入详情页，可以看到每一次备份的时间和编号；长按某条备份还能给它设置自定义名称，方便区分不同备份。",
        "管理备份" to "右上角菜单 → 管理应用备份：\n" +
                "勾选应用后可以批量「删除 / 覆盖备份 / 恢复」。\n" +
                "删除时只删除勾选的分区，不会误删其他分区。",
        "恢复应用" to "两种方式：\n" +
                "1. 管理应用备份里勾选后点「恢复」\n" +
                "2. 点应用进详情页，在某条备份上点「管理」→「恢复」\n" +
                "已卸载的应用也会显示在主页（名字带删除线），点进去可以直接恢复。",
        "换机迁移" to "把整个备份目录拷贝到新手机（数据线、网盘均可），在新手机上打开本软件，" +
                "长按主页「备份目录」选择拷贝过来的文件夹，即可直接恢复所有备份。\n" +
                "注意：不要重命名 AppBackup 文件夹和里面的包名文件夹、备份文件，改了名字就无法识别。",
        "局域网互传" to "右上角「⋮」菜单 → 局域网互传：\n" +
                "【发送方】切到「发送（本机共享）」页，两台手机先连同一个 WiFi（或发送方打开个人热点、接收方连上该热点），再点「启动服务」，页面会显示一个地址（如 192.168.1.5:8080/0k3x9q2m7a）。\n" +
                "【接收方】切到「接收（从对方下载）」页，输入发送方显示的地址，点「连接并浏览对方备份」。\n" +
                "连接成功后会列出对方所有备份：\n" +
                "• 想批量传：勾选要的备份（可点顶部「全选」），再点「接收选中」开始下载\n" +
                "• 想只传某一条：点该行的「接收」按钮，在弹窗里勾选分区（默认只显示 apk / data / user），点「接收」\n" +
                "接收过程会弹出进度条，可随时点「取消」中断；传输期间息屏或切后台都不会中断。",
        "电脑互传" to "右上角「⋮」菜单 → 局域网互传 → 切到「电脑互传」页：\n" +
                "1. 电脑和手机连同一个 WiFi（同一个路由器）\n" +
                "2. 点「启动服务」，页面会显示 ftp://192.168.1.5:2121 这样的地址\n" +
                "3. 电脑打开「此电脑 / 资源管理器」，地址栏粘贴这个地址后回车（登录时用户名密码随便填）\n" +
                "4. 就能像 U 盘一样直接浏览手机内部存储：下载、上传、删除、改名都可以\n\n" +
                "想直接找备份，按首页显示的备份目录进入即可（FTP 里的路径 = 内部存储下的相对目录）。\n" +
                "首页的「备份目录」点一下就能复制当前目录路径，长按可以修改。\n\n" +
                "注意：传输期间保持本页面打开，不要退出。"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Density converts dp to pixels. pad truncates toward zero: 20 dp at density 2.75 gives 55
        // px, and 3 dp at 0.75 gives 2 px.
        val d = resources.displayMetrics.density
        fun pad(v: Int) = (v * d).toInt()

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad(20), pad(16), pad(20), pad(24))
        }

        layout.addView(TextView(this).apply {
            text = "新手教程"
            textSize = 22f
            // Colors are ARGB Long literals converted with toInt, so the 0xFF alpha byte ends up
            // in the Int's sign bit.
            setTextColor(0xFF0061A3.toInt())
            setTypeface(typeface, android.graphics.Typeface.BOLD)
        })
        layout.addView(TextView(this).apply {
            text = "按照下面的步骤，轻松完成应用备份与恢复"
            textSize = 13f; setPadding(0, pad(4), 0, pad(6))
        })

        // The destructuring splits each Pair, and numbering starts at one, so index 0 is shown as
        // "1. " followed by its title.
        steps.forEachIndexed { i, (title, desc) ->
            layout.addView(TextView(this).apply {
                text = "${i + 1}. $title"
                textSize = 16f
                setTextColor(0xFF0061A3.toInt())
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                // The 16 dp top padding separates consecutive steps, and the first heading also
                // gets it below the subtitle.
                setPadding(0, pad(16), 0, pad(4))
            })
            layout.addView(TextView(this).apply {
                text = desc
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                // Extra line spacing is 3 dp scaled by density, and the multiplier of 1 leaves the
                // default line height unchanged.
                setLineSpacing(3f * d, 1f)
            })
        }

        // ── 常见错误警告卡片 ──
        layout.addView(View(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad(20)))
        // The warning card uses dark red text on a pale red rounded background to stand apart from
        // the step list.
        layout.addView(TextView(this).apply {
            text = "常见错误（会导致识别不到备份、无法恢复）：\n" +
                    "1. 备份目录选到了 AppBackup 文件夹里面 —— 正确做法是选 AppBackup 的上一层目录\n" +
                    "2. 修改了 AppBackup、包名文件夹或备份文件的名称\n" +
                    "如果已经改错：把名称改回原样即可恢复识别。"
            textSize = 13f
            setTextColor(0xFFB71C1C.toInt())
            // A GradientDrawable built in code gives the card 14 dp rounded corners without a
            // drawable resource.
            background = GradientDrawable().apply {
                cornerRadius = pad(14).toFloat()
                setColor(0xFFFFEBEE.toInt())
            }
            setPadding(pad(12), pad(10), pad(12), pad(10))
        })

        // The spacer is an empty View with width MATCH_PARENT and a height of 10 dp, placed
        // between the two cards.
        layout.addView(View(this), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad(10)))
        layout.addView(TextView(this).apply {
            text = "小提示：三个分区不确定就全勾，备份最全；只想要账号和进度至少勾 user。" +
                    "恢复时勾哪部分就恢复哪部分，恢复会覆盖应用现有数据，重要数据请先备份。"
            textSize = 13f
            setTextColor(0xFF8A5A00.toInt())
            background = GradientDrawable().apply {
                cornerRadius = pad(14).toFloat()
                setColor(0xFFFFF6E0.toInt())
            }
            setPadding(pad(12), pad(10), pad(12), pad(10))
        })

        // The button is full width and 48 dp tall with a 20 dp top margin. isAllCaps is off so the
        // label shows as written, and a tap calls finish, which closes this screen.
        layout.addView(Button(this).apply {
            text = "我已了解，开始使用"
            background = getDrawable(R.drawable.btn_lightblue)
            setTextColor(0xFF0061A3.toInt())
            isAllCaps = false
            setOnClickListener { finish() }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad(48)).apply { topMargin = pad(20) })

        // A ScrollView accepts a single child, so the finished LinearLayout is wrapped as that
        // child and set as the content only after every view has been added.
        setContentView(ScrollView(this).apply { addView(layout) })
    }
}
