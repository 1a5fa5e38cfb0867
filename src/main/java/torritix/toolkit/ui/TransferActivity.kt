/*
 * Holds file-private ids for a transfer-progress notification channel and notification.
 */
package torritix.toolkit.ui

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import torritix.toolkit.BackupManager
import torritix.toolkit.FtpServer
import torritix.toolkit.LanTransfer
import torritix.toolkit.Logger
import torritix.toolkit.Prefs
import torritix.toolkit.R
import java.io.File

private const val CHANNEL_TRANSFER = "transfer_progress"
private const val NOTIF_TRANSFER = 1001

/**
 * 局域网备份传输（手机↔手机/电脑）。
 *   发送：启动服务并显示地址，等对方连接接收。
 *   接收：输入对方地址，多选/批量接收对方备份。
 *   电脑互传：启动内置 FTP 服务，电脑在资源管理器地址栏输入该 ftp 地址即可浏览收发文件。
 */
class TransferActivity : AppCompatActivity() {

    private val dp by lazy { resources.displayMetrics.density }
    private fun p(v: Int) = (v * dp).toInt()
    private fun ui(block: () -> Unit) { runOnUiThread { if (!isFinishing) block() } }

    private lateinit var tabSend: TextView
    private lateinit var tabRecv: TextView
    private lateinit var tabPc: TextView
    private lateinit var sendPanel: LinearLayout
    private lateinit var recvPanel: LinearLayout
    private lateinit var pcPanel: LinearLayout

    // 发送页
    private lateinit var btnServer: Button
    private lateinit var addrText: TextView
    private lateinit var sendState: TextView

    private lateinit var pcAddr: TextView
    private lateinit var pcState: TextView
    private lateinit var btnPc: Button

    // 接收页
    private lateinit var inputAddr: EditText
    private lateinit var recvState: TextView
    private lateinit var listBox: LinearLayout
    private lateinit var batchRow: LinearLayout
    private lateinit var output: TextView

    private val allBackups = ArrayList<Pair<LanTransfer.RemoteGroup, LanTransfer.RemoteBackup>>()
    private val checks = ArrayList<CheckBox>()
    private var base: String = ""
    private var progressDialog: AlertDialog? = null
    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    @Volatile private var cancelRequested = false
    private var totalBytes = 0L
    private var receivedBytes = 0L

    @Volatile private var receiving = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p(16), p(12), p(16), p(28))
        }
        scroll.addView(root)
        setContentView(scroll)

        val tip = TextView(this).apply {
            text = "手机与手机、手机与电脑连接同一个 WiFi（同一路由器），无需数据线、不经过外网。"
            textSize = 13.5f
            setTextColor(0xFF777777.toInt())
            setLineSpacing(p(3).toFloat(), 1f)
        }
        root.addView(tip)

        val tabBar = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        tabSend = tab("发送")
        tabRecv = tab("接收")
        tabPc = tab("电脑互传")
        tabBar.addView(tabSend, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        tabBar.addView(tabRecv, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = p(8) })
        tabBar.addView(tabPc, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = p(8) })
        root.addView(tabBar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(12) })

        buildSendPanel(root)
        buildRecvPanel(root)
        buildPcPanel(root)

        tabSend.setOnClickListener { switchTab(0) }
        tabRecv.setOnClickListener { switchTab(1) }
        tabPc.setOnClickListener { switchTab(2) }
        switchTab(0)
    }

    // ===== 发送页 =====
    private fun buildSendPanel(root: LinearLayout) {
        sendPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(sendPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })

        sendPanel.addView(TextView(this).apply {
            text = "使用方法：\n" +
                "1. 两台手机连接同一个 WiFi（同一路由器）后，再点下面的「启动服务」\n" +
                "2. 热点互传：发送方打开个人热点，接收方连接该热点后，再点「启动服务」\n" +
                "3. 在另一台手机上打开本工具，菜单 → 局域网互传 → 接收\n" +
                "4. 输入下面显示的地址，连接后勾选备份开始接收\n\n" +
                "传输期间请保持本页面打开，不要退出。"
            textSize = 14f
            setTextColor(0xFF555555.toInt())
            setLineSpacing(p(4).toFloat(), 1f)
        })

        addrText = TextView(this).apply {
            text = "服务未启动"
            textSize = 22f
            typeface = Typeface.MONOSPACE
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF2F6FD0.toInt())
            gravity = Gravity.CENTER
            setPadding(p(12), p(16), p(12), p(16))
            isClickable = true
            background = ContextCompat.getDrawable(this@TransferActivity, R.drawable.bg_support_card)
            setOnClickListener { copyAddress(this) }
        }
        sendPanel.addView(addrText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })

        sendState = TextView(this).apply { text = ""; textSize = 13.5f; setTextColor(0xFF777777.toInt()); gravity = Gravity.CENTER }
        sendPanel.addView(sendState, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(10) })

        btnServer = Button(this).apply {
            text = "启动服务"
            textSize = 16f
            setOnClickListener { toggleServer() }
        }
        sendPanel.addView(btnServer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })
    }

    /** 启动/停止互传服务 + FTP(电脑互传)。服务绑定 Activity 生命周期：退出即停。 */
    private fun toggleServer() {
        if (LanTransfer.isRunning()) {
            LanTransfer.stop()
            FtpServer.stop()
            refreshServerUi()
            updateLocks()
            return
        }
        btnServer.isEnabled = false
        btnPc.isEnabled = false
        sendState.text = "正在启动…"
        pcState.text = "正在启动…"
        Thread {
            try {
                val port = LanTransfer.start()
                // 同步起 FTP，失败只影响 FTP 一行，不影响互传服务
                val ftpPort = try { FtpServer.start() } catch (e: Throwable) { Logger.log("TransferActivity.ftp", e); -1 }
                val ip = LanTransfer.localIp()
                ui {
                    btnServer.isEnabled = true
                    btnPc.isEnabled = true
                    if (ip == null) {
                        LanTransfer.stop()
                        FtpServer.stop()
                        addrText.text = "未连接到 WiFi"
                        pcAddr.text = "未连接到 WiFi"
                        sendState.text = "请先连接 WiFi 后再启动"
                        pcState.text = "请先连接 WiFi 后再启动"
                    } else {
                        addrText.text = "$ip:$port/${LanTransfer.key}"
                        pcAddr.text = if (ftpPort > 0) "ftp://$ip:$ftpPort" else "FTP 启动失败"
                        sendState.text = "服务已启动，等待对方连接（点地址可复制）"
                        pcState.text = "服务已启动：资源管理器地址栏输入 ftp:// 地址即可"
                        updateLocks()
                    }
                    refreshServerUi()
                }
            } catch (e: Throwable) {
                Logger.log("TransferActivity.start", e)
                ui { btnServer.isEnabled = true; btnPc.isEnabled = true; sendState.text = "启动失败：${e.message}"; pcState.text = "启动失败：${e.message}"; refreshServerUi() }
            }
        }.start()
    }

    /** 按互传服务是否在跑统一刷新按钮文案与地址占位。 */
    private fun refreshServerUi() {
        if (LanTransfer.isRunning()) {
            btnServer.text = "停止服务"
            btnPc.text = "停止服务"
            if (addrText.text.toString() == "服务未启动") addrText.text = "服务运行中"
        } else {
            btnServer.text = "启动服务"
            btnServer.isEnabled = true
            btnPc.text = "启动服务"
            btnPc.isEnabled = true
            addrText.text = "服务未启动"
            sendState.text = ""
            pcAddr.text = "服务未启动"
            pcState.text = ""
        }
    }

    private fun backupDirHint(): String {
        return "提示：备份目录为 ${Prefs.backupHome}"
    }

    // ===== 电脑互传（内置 FTP）=====
    private fun buildPcPanel(root: LinearLayout) {
        pcPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        root.addView(pcPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })

        pcPanel.addView(TextView(this).apply {
            text = "使用方法：\n" +
                "1. 电脑和手机连接同一个 WiFi（同一路由器），电脑不需要装任何软件\n" +
                "2. 点下面「启动服务」\n" +
                "3. 在电脑上打开「此电脑 / 资源管理器」，在地址栏输入下面的 ftp:// 地址后回车（登录时用户名密码随便填）\n" +
                "4. 就能像 U 盘一样直接浏览手机内部存储，下载、上传、删除、改名都可以"
            textSize = 14f
            setTextColor(0xFF555555.toInt())
            setLineSpacing(p(4).toFloat(), 1f)
        })

        pcPanel.addView(TextView(this).apply {
            text = "${backupDirHint()}（点一下复制）"
            textSize = 14f
            setTextColor(0xFF555555.toInt())
            setLineSpacing(p(4).toFloat(), 1f)
            setPadding(p(12), p(10), p(12), p(10))
            isClickable = true
            background = ContextCompat.getDrawable(this@TransferActivity, R.drawable.bg_support_card)
            setOnClickListener {
                val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cb.setPrimaryClip(ClipData.newPlainText("备份目录", Prefs.backupHome))
                Toast.makeText(this@TransferActivity, "备份目录已复制：${Prefs.backupHome}", Toast.LENGTH_SHORT).show()
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(10) })

        pcPanel.addView(TextView(this).apply {
            text = "传输期间请保持本页面打开，不要退出。"
            textSize = 14f
            setTextColor(0xFF555555.toInt())
            setLineSpacing(p(4).toFloat(), 1f)
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(10) })

        pcPanel.addView(TextView(this).apply {
            text = "ftp 地址（资源管理器直接打开，点一下复制）"
            textSize = 12.5f
            setTextColor(0xFF888888.toInt())
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })

        pcAddr = TextView(this).apply {
            text = "服务未启动"
            textSize = 20f
            typeface = Typeface.MONOSPACE
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(0xFF2F6FD0.toInt())
            gravity = Gravity.CENTER
            setPadding(p(12), p(16), p(12), p(16))
            isClickable = true
            background = ContextCompat.getDrawable(this@TransferActivity, R.drawable.bg_support_card)
            setOnClickListener { copyAddress(this) }
        }
        pcPanel.addView(pcAddr, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(6) })

        pcState = TextView(this).apply { text = ""; textSize = 13.5f; setTextColor(0xFF777777.toInt()); gravity = Gravity.CENTER }
        pcPanel.addView(pcState, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(10) })

        btnPc = Button(this).apply {
            text = "启动服务"
            textSize = 16f
            setOnClickListener { toggleServer() }
        }
        pcPanel.addView(btnPc, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })
    }

    // ===== 接收页 =====
    private fun buildRecvPanel(root: LinearLayout) {
        recvPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        root.addView(recvPanel, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(14) })

        inputAddr = EditText(this).apply {
            hint = "对方显示的地址，例如 192.168.1.5:8080/0k3x9q2m7a"
            textSize = 15f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine()
        }
        recvPanel.addView(inputAddr, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val connectBtn = Button(this).apply {
            text = "连接并浏览对方备份"
            textSize = 15f
            setOnClickListener { connect() }
        }
        recvPanel.addView(connectBtn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(8) })

        recvState = TextView(this).apply { text = "输入对方「发送」页面显示的地址后连接"; textSize = 13.5f; setTextColor(0xFF777777.toInt()) }
        recvPanel.addView(recvState, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(10) })

        batchRow = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; visibility = View.GONE }
        batchRow.addView(Button(this).apply { text = "全选"; textSize = 14f; setOnClickListener { setAllChecked(true) } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        batchRow.addView(Button(this).apply { text = "取消全选"; textSize = 14f; setOnClickListener { setAllChecked(false) } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = p(6) })
        batchRow.addView(Button(this).apply { text = "接收选中"; textSize = 14f; setOnClickListener { receiveSelected() } }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = p(6) })
        recvPanel.addView(batchRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(8) })

        listBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        recvPanel.addView(listBox, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(8) })

        output = TextView(this).apply { text = ""; textSize = 12.5f; setTextColor(0xFF444444.toInt()); typeface = Typeface.MONOSPACE; setLineSpacing(p(2).toFloat(), 1f) }
        recvPanel.addView(output, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = p(10) })
    }

    /** 连接对方，拉取备份列表并渲染。 */
    private fun connect() {
        base = LanTransfer.normalizeBase(inputAddr.text.toString())
        if (base.isEmpty()) {
            Toast.makeText(this, "请先输入对方地址", Toast.LENGTH_SHORT).show()
            return
        }
        recvState.text = "正在连接…"
        listBox.removeAllViews()
        allBackups.clear()
        checks.clear()
        batchRow.visibility = View.GONE

        Thread {
            try {
                val groups = LanTransfer.fetchList(base)
                ui {
                    if (groups.isEmpty()) {
                        recvState.text = "对方没有可传输的备份"
                    } else {
                        var total = 0
                        for (g in groups) total += g.backups.size
                        recvState.text = "共 ${groups.size} 个应用、$total 个备份，勾选后点「接收选中」批量下载"
                        renderGroups(groups)
                        batchRow.visibility = View.VISIBLE
                    }
                }
            } catch (e: Throwable) {
                Logger.log("TransferActivity.connect", e)
                ui { recvState.text = "连接失败：${e.message ?: "未知错误"}（确认两台手机在同一 WiFi、对方服务已启动）" }
            }
        }.start()
    }

    private fun renderGroups(groups: List<LanTransfer.RemoteGroup>) {
        for (g in groups) {
            listBox.addView(TextView(this).apply {
                text = if (g.versionName.isNotEmpty()) "${g.appName} ${g.versionName}" else g.appName
                textSize = 15f
                setTypeface(typeface, Typeface.BOLD)
                setTextColor(0xFF222222.toInt())
                setPadding(0, p(12), 0, p(2))
            })
            for (b in g.backups) {
                val total = b.files.sumOf { it.size }
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(p(4), p(6), p(4), p(6))
                }
                val cb = CheckBox(this)
                row.addView(cb, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                row.addView(TextView(this).apply {
                    text = "${b.time}\n${LanTransfer.humanSize(total)} · ${b.files.size} 个分区"
                    textSize = 13f
                    setTextColor(0xFF666666.toInt())
                    setLineSpacing(p(2).toFloat(), 1f)
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { leftMargin = p(4) })
                row.addView(Button(this).apply {
                    text = "接收"
                    textSize = 14f
                    setOnClickListener { showReceiveDialog(g, b) }
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                row.setOnClickListener { cb.isChecked = !cb.isChecked }
                listBox.addView(row)
                allBackups.add(g to b)
                checks.add(cb)
            }
        }
    }

    /** 取一个备份里的核心分区（apk/data/user）。 */
    private fun coreFiles(b: LanTransfer.RemoteBackup) = b.files.filter { it.type == "apk" || it.type == "data" || it.type == "user" }

    private fun setAllChecked(checked: Boolean) {
        for (cb in checks) cb.isChecked = checked
    }

    /** 精细选择：该备份下选哪几个分区。 */
    private fun showReceiveDialog(g: LanTransfer.RemoteGroup, b: LanTransfer.RemoteBackup) {
        val core = coreFiles(b)
        if (core.isEmpty()) {
            Toast.makeText(this, "该备份没有 apk/data/user 分区", Toast.LENGTH_SHORT).show()
            return
        }
        val names = core.map { "${it.type} ${LanTransfer.humanSize(it.size)}" }.toTypedArray()
        val checked = BooleanArray(core.size) { true }
        AlertDialog.Builder(this)
            .setTitle(if (g.versionName.isNotEmpty()) "${g.appName} ${g.versionName}" else g.appName)
            .setMultiChoiceItems(names, checked) { _, which, isChecked -> checked[which] = isChecked }
            .setPositiveButton("接收") { _, _ ->
                val chosen = core.filterIndexed { i, _ -> checked[i] }
                if (chosen.isEmpty()) { Toast.makeText(this, "请至少选择一个分区", Toast.LENGTH_SHORT).show(); return@setPositiveButton }
                receiveFiles(chosen)
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /** 批量接收：把所有勾选备份的核心分区接收过来。 */
    private fun receiveSelected() {
        val chosen = ArrayList<LanTransfer.RemoteFile>()
        for (i in checks.indices) {
            if (checks[i].isChecked) chosen.addAll(coreFiles(allBackups[i].second))
        }
        if (chosen.isEmpty()) { Toast.makeText(this, "请先勾选要接收的备份", Toast.LENGTH_SHORT).show(); return }
        receiveFiles(chosen)
    }

    /** 逐个下载到缓存再归档入备份库。下载期间启用 TransferService；通过 ui{} 回主线程。 */
    private fun receiveFiles(chosen: List<LanTransfer.RemoteFile>) {
        cancelRequested = false
        receiving = true
        updateLocks()
        totalBytes = chosen.sumOf { it.size }
        receivedBytes = 0L
        append("开始接收 ${chosen.size} 个分区…")
        ui { showProgressDialog(chosen.size) }
        updateNotify("准备接收 ${chosen.size} 个分区…", 0, true)
        Thread {
            var ok = 0
            for (rf in chosen) {
                if (cancelRequested) break
                val tmp = lanCacheFile(rf.pkg, rf.name)
                if (tmp == null) {
                    ui { append("失败：${rf.type}（文件名无效：${rf.pkg}/${rf.name}）") }
                    continue
                }
                val baseBytes = receivedBytes
                val n = try {
                    LanTransfer.download(base, rf, tmp, { read ->
                        receivedBytes = baseBytes + read
                        val pct = if (totalBytes > 0) (receivedBytes * 100 / totalBytes).toInt() else 0
                        ui {
                            progressBar?.progress = pct
                            progressText?.text = "${rf.type}  ${LanTransfer.humanSize(receivedBytes)} / ${LanTransfer.humanSize(totalBytes)}  (${pct}%)"
                            recvState.text = "接收中：${rf.type} ${pct}%"
                            updateNotify("${rf.type}  ${LanTransfer.humanSize(receivedBytes)} / ${LanTransfer.humanSize(totalBytes)}  (${pct}%)", pct)
                        }
                    }) { cancelRequested }
                } catch (e: Throwable) {
                    Logger.log("TransferActivity.download", e)
                    ui { append("失败：${rf.type}（${e.message}）") }
                    0L
                }
                if (cancelRequested) { tmp.delete(); break }
                if (n > 0 && LanTransfer.saveToBackup(tmp, rf.pkg, rf.name)) {
                    BackupManager.syncIndex(rf.pkg)
                    ok++
                    receivedBytes = baseBytes + rf.size
                    ui { append("已接收：${rf.pkg} ${rf.type} ${LanTransfer.humanSize(n)}") }
                } else if (n > 0) {
                    ui { append("保存失败：${rf.pkg} ${rf.type}") }
                }
                tmp.delete()
            }
            ui {
                progressDialog?.dismiss(); progressDialog = null
                receiving = false; updateLocks(); dismissNotify()
                if (cancelRequested) {
                    recvState.text = "已取消接收（成功 $ok / ${chosen.size}）"
                    append("== 已取消：成功 $ok / ${chosen.size} ==")
                } else {
                    recvState.text = "接收完成，成功 $ok / ${chosen.size}"
                    append("== 完成：成功 $ok / ${chosen.size} ==")
                }
            }
        }.start()
    }

    /** 接收缓存文件：cacheDir/lan/<pkg>/<name>，路径须落在 lan 目录之内，否则返回 null。 */
    private fun lanCacheFile(pkg: String, name: String): File? {
        val root = File(cacheDir, "lan").canonicalFile
        val f = File(root, "$pkg/$name").canonicalFile
        return if (f.path.startsWith(root.path + File.separator)) f else null
    }

    private fun showProgressDialog(fileCount: Int) {
        val pad = p(20)
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, p(4), pad, p(4)) }
        val text = TextView(this).apply {
            text = "准备接收 $fileCount 个分区…"
            textSize = 13f
            setTextColor(0xFF444444.toInt())
            setPadding(0, 0, 0, p(10))
        }
        progressText = text
        box.addView(text)
        val bar = ProgressBar(this@TransferActivity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            progress = 0
        }
        progressBar = bar
        box.addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        progressDialog = AlertDialog.Builder(this)
            .setTitle("正在接收备份")
            .setView(box)
            .setCancelable(false)
            .setNegativeButton("取消") { _, _ ->
                cancelRequested = true
                recvState.text = "正在取消…"
            }
            .show()
    }

    // ===== 通知栏进度条 =====
    private var lastNotifAt = 0L

    private fun ensureChannel() {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL_TRANSFER) == null) {
            val ch = NotificationChannel(CHANNEL_TRANSFER, "传输进度", NotificationManager.IMPORTANCE_LOW).apply {
                description = "局域网互传时在通知栏显示接收进度"
                setShowBadge(false)
            }
            nm.createNotificationChannel(ch)
        }
    }

    /** 更新通知栏进度。force=true 立即更新（用于开始/结束），否则限流：至少间隔 300ms。 */
    private fun updateNotify(text: String, pct: Int, force: Boolean = false) {
        val now = System.currentTimeMillis()
        if (!force && now - lastNotifAt < 300) return
        lastNotifAt = now
        ensureChannel()
        val intent = Intent(this, TransferActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        val pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(this, CHANNEL_TRANSFER)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle("正在接收备份")
            .setContentText(text)
            .setProgress(100, pct, false)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        try { NotificationManagerCompat.from(this).notify(NOTIF_TRANSFER, notif) } catch (e: Throwable) { Logger.log("TransferActivity.notify", e) }
    }

    private fun dismissNotify() {
        lastNotifAt = 0
        try { NotificationManagerCompat.from(this).cancel(NOTIF_TRANSFER) } catch (_: Throwable) {}
    }

    // ===== 复制地址 =====
    private fun copyAddress(tv: TextView) {
        val addr = tv.text.toString().trim()
        if (addr.isEmpty() || addr.startsWith("服务") || addr.startsWith("未连接")) {
            Toast.makeText(this, "请先启动服务", Toast.LENGTH_SHORT).show()
            return
        }
        val cb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cb.setPrimaryClip(ClipData.newPlainText("局域网互传地址", addr))
        Toast.makeText(this, "地址已复制：$addr", Toast.LENGTH_SHORT).show()
    }

    /** 只在「服务开着 或 传输中」才启用 TransferService 保活；两者都结束就停掉。 */
    private fun updateLocks() {
        if (!LanTransfer.isRunning() && !receiving) {
            TransferService.stop(this)
        } else {
            TransferService.start(this)
        }
    }

    private fun append(line: String) = ui { output.append(line + "\n") }

    // ===== tab =====
    private fun tab(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14.5f
        gravity = Gravity.CENTER
        setPadding(0, p(11), 0, p(11))
        setTypeface(typeface, Typeface.BOLD)
    }
    private fun switchTab(mode: Int) {
        sendPanel.visibility = if (mode == 0) View.VISIBLE else View.GONE
        recvPanel.visibility = if (mode == 1) View.VISIBLE else View.GONE
        pcPanel.visibility = if (mode == 2) View.VISIBLE else View.GONE
        styleTab(tabSend, mode == 0)
        styleTab(tabRecv, mode == 1)
        styleTab(tabPc, mode == 2)
    }
    private fun styleTab(t: TextView, active: Boolean) {
        if (active) {
            t.setTextColor(Color.WHITE)
            t.background = ContextCompat.getDrawable(this, R.drawable.bg_support_banner)
        } else {
            t.setTextColor(0xFF666666.toInt())
            t.background = ContextCompat.getDrawable(this, R.drawable.bg_tab_inactive)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // 退出互传页面时关闭本地服务（互传 + FTP）并停 TransferService。
        LanTransfer.stop()
        FtpServer.stop()
        receiving = false
        TransferService.stop(this)
        dismissNotify()
    }
}
