/*
 * Lets the user pick packages and tick which of their apk, user and data parts to act on. It has
 * two modes, chosen by the "mode" extra: new backup, which lists packages, and manage, which lists
 * packages that already have backups. Rows are built on a worker thread and put into rows on the
 * main thread, where applyFilter copies the ones that match the search into shown, which the adapter
 * displays. Each Row's checked array is shared state: row checkboxes, the header checkboxes and
 * refreshHead all read and write it. Selections go to AppBackupRestoreActivity, while deletion runs
 * here and then reloads.
 */
package torritix.toolkit.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import backup.AppInfoLoader
import backup.LoadListener
import core.AppContext
import torritix.toolkit.AppEntry
import torritix.toolkit.BackupManager
import torritix.toolkit.Logger
import torritix.toolkit.Prefs
import torritix.toolkit.R

class AppSelectActivity : AppCompatActivity() {
    /**
     * Set from the "mode" extra; it picks buildManage or buildNew and which bottom buttons are
     * shown.
     */
    private var manage = false
    /**
     * Only user 0 gets labels and icons filled in by buildNew; the value is forwarded to every
     * launched activity.
     */
    private var userId = 0

    /**
     * avail and checked are both indexed 0 = apk, 1 = user, 2 = data. Checkboxes change checked in
     * place, so a Row is shared state, and data-class equality compares these arrays by reference.
     */
    private data class Row(
        val pkg: String,
        val label: String,
        val versionName: String,
        val versionCode: Long,
        val backupCount: Int,
        val backupTime: Long,
        /** 管理模式下用于操作的最新 cp id */
        val cpId: String,
        val installed: Boolean,
        val icon: Drawable?,
        /** 是否有 apk/user/data 分区可选 */
        val avail: BooleanArray,
        /** 勾选状态 */
        val checked: BooleanArray
    ) {
        /**
         * Falls back to the package name, and this value drives sorting and search.
         */
        val displayLabel get() = label.ifEmpty { pkg }
        /**
         * Joins ticked part names in apk, user, data order, e.g. checked [true, false, true] gives
         * "apk; data".
         */
        fun selectedMode(): String
            = arrayOf("apk", "user", "data").filterIndexed { i, _ -> checked[i] }.joinToString("; ")
    }

    /**
     * Full list; counts, header boxes, master clicks and launches use this list, not the filtered
     * one.
     */
    private val rows = ArrayList<Row>()
    private val shown = ArrayList<Row>()
    /**
     * Kept so a reload reapplies the last search.
     */
    private var query: String = ""
    private lateinit var headLine1: TextView
    private lateinit var headLine2: TextView
    private lateinit var selAdapter: SelAdapter
    /**
     * Index 0 sets all parts; indexes 1 to 3 map to part index i - 1 in the Row arrays.
     */
    private val masters = arrayOfNulls<CheckBox>(4)   //0->全选 1->apk 2->user 3->data

    private val outFmt = SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Used only by cpMillis for ids written as yyyyMMddHHmmss.
     */
    private val cpIdFmt = SimpleDateFormat("yyyyMMddHHmmss", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_select)
        manage = intent.getStringExtra("mode") == "manage"
        userId = intent.getIntExtra("userId", 0)
        title = if (manage) "管理应用备份" else "新建应用备份"
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        headLine1 = findViewById(R.id.headLine1)
        headLine2 = findViewById(R.id.headLine2)
        masters[0] = findViewById(R.id.mAll)
        masters[1] = findViewById(R.id.mApk)
        masters[2] = findViewById(R.id.mUser)
        masters[3] = findViewById(R.id.mData)
        for (i in 0 until 4) {
            masters[i]?.setOnClickListener { masterClick(i) }
        }

        val list = findViewById<RecyclerView>(R.id.list)
        selAdapter = SelAdapter()
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        list.adapter = selAdapter

        // Manage mode replaces the single backup button with delete, overwrite and restore;
        // overwrite is a backup launch that carries cp ids.
        if (manage) {
            findViewById<Button>(R.id.btnBackup).visibility = View.GONE
            findViewById<LinearLayout>(R.id.bottomManage).visibility = View.VISIBLE
            findViewById<Button>(R.id.btnDelete).setOnClickListener { doDelete() }
            findViewById<Button>(R.id.btnOverwrite).setOnClickListener { launchOps(false) }
            findViewById<Button>(R.id.btnRestore).setOnClickListener { launchOps(true) }
        } else {
            findViewById<Button>(R.id.btnBackup).setOnClickListener { launchOps(false) }
        }

        loadRows()
    }

    /**
     * Returns epoch millis or null. A 14-character id starting with "20" is parsed as a date, and
     * anything else, e.g. "12345", is read as a plain number.
     */
    private fun cpMillis(cpId: String): Long? {
        // cp id is either yyyyMMddHHmmss (14 digits) or a timestamp in ms.
        return if (cpId.length == 14 && cpId.startsWith("20")) {
            runCatching { cpIdFmt.parse(cpId)?.time }.getOrNull()
        } else {
            cpId.toLongOrNull()
        }
    }

    /**
     * Builds rows off the UI thread and posts the list change, adapter refresh and header update back.
     */
    private fun loadRows() {
        headLine1.text = getString(R.string.loading)
        Thread {
            try {
                // A failed listing is logged and treated as no backups, so new mode still lists
                // packages, each with a count of 0.
                val backups = runCatching { BackupManager.listBackups() }
                    .getOrElse { Logger.log("listBackups", it); emptyList() }
                val result = if (manage) buildManage(backups) else buildNew(backups)
                // The lists the adapter and the header read change on the main thread, at the notify.
                runOnUiThread {
                    rows.clear()
                    rows.addAll(result)
                    // Reapplies the current search, so a reload after a delete keeps the filter.
                    applyFilter(query)
                    selAdapter.notifyDataSetChanged(); refreshHead()
                }
            } catch (e: Throwable) {
                Logger.log("loadRows", e)
                runOnUiThread { headLine1.text = "加载失败：${e.message}" }
            }
        }.start()
    }

    /** 新建模式：列出包名；用户0补全应用信息与图标，并缓存有备份应用的图标 */
    private fun buildNew(backups: List<torritix.toolkit.BackupEntry>): List<Row> {
        // Gives the package names plus the sets of system and disabled packages; system apps follow the
        // preference.
        val (pkgs, sys, disabled) = BackupManager.listPackages(userId, Prefs.displaySystemApp)
        // Maps package to checkpoint count; packages with no entry get 0 below.
        val cpCount = backups.associate { it.pkg to it.cpIds.size }
        val entries = pkgs.map {
            AppEntry(
                pkg = it, isSystem = it in sys, isFrozen = it in disabled,
                backupCount = cpCount[it] ?: 0
            )
        }
        if (userId == 0) {
            BackupManager.enrichUser0(this, entries)
            entries.forEach { it.icon = BackupManager.icon(this, it.pkg) }
            // Caches icons of backed-up packages so manage mode can still show them after an
            // uninstall.
            entries.forEach { if (it.backupCount > 0) BackupManager.saveIconCache(this, it.pkg, it.icon) }
        }
        return entries.sortedBy { it.displayLabel.lowercase() }
            .let { if (Prefs.reverseOrder) it.reversed() else it }
            .map {
                // New-mode rows have backup time 0, which hides the time line, an empty cpId, and
                // every part available and pre-ticked.
                Row(
                    it.pkg, it.displayLabel, it.versionName, it.versionCode, it.backupCount, 0L,
                    "", true, it.icon,
                    booleanArrayOf(true, true, true), booleanArrayOf(true, true, true)
                )
            }
    }

    /** 管理模式：用最新 cp id 的分区判断可选项 */
    private fun buildManage(backups: List<torritix.toolkit.BackupEntry>): List<Row> {
        val fallback = getDrawable(android.R.drawable.sym_def_app_icon)
        // Packages without checkpoints are dropped; each row describes only its latest checkpoint.
        return backups.filter { it.cpIds.isNotEmpty() }.map { b ->
            val latest = b.latestCpId
            // A missing entry means no parts, so all three checkboxes are disabled.
            val parts = b.cpParts[latest] ?: emptySet()
            val installedIcon = BackupManager.icon(this, b.pkg)
            // Icon order: the installed app's icon, the cached icon, the icon taken from the
            // latest backup (then cached), and finally the default.
            val icon = installedIcon
                ?: BackupManager.loadIconCache(this, b.pkg)
                ?: BackupManager.iconFromBackup(this, b.pkg, latest)?.also {
                    BackupManager.saveIconCache(this, b.pkg, it)
                }
                ?: fallback
            // installed is true only when the live icon was found, and the time prefers the parsed
            // cp id. avail and checked start equal but are separate arrays, so ticking never
            // alters avail.
            Row(
                b.pkg, b.name, b.versionName, b.versionCode.toLong(), b.cpIds.size,
                cpMillis(latest) ?: b.backupTime, latest, installedIcon != null,
                icon,
                booleanArrayOf("apk" in parts, "user" in parts, "data" in parts),
                booleanArrayOf("apk" in parts, "user" in parts, "data" in parts)
            )
        }.sortedBy { it.displayLabel.lowercase() }
            .let { if (Prefs.reverseOrder) it.reversed() else it }
    }

    /**
     * Counts ticks per part over all rows, including hidden ones, then syncs the header boxes.
     */
    private fun refreshHead() {
        val selCount = IntArray(3)
        rows.forEach { r -> for (i in 0 until 3) if (r.checked[i]) selCount[i]++ }
        if (manage) {
            headLine1.text = "${rows.size}个应用有备份"
        } else {
            headLine1.text = "${rows.size}个应用"
        }
        headLine2.text = "已选择: apk:${selCount[0]} user:${selCount[1]} data:${selCount[2]}"
        for (i in 0 until 3) {
            // A part box is ticked when no row has that part available but unticked. For example,
            // avail [true, false] with checked [true, false] counts as ticked.
            masters[i + 1]?.isChecked = rows.isNotEmpty() && rows.none { it.avail[i] && !it.checked[i] }
        }
        // Select-all follows the three part boxes; an empty list leaves all four unticked.
        masters[0]?.isChecked = rows.isNotEmpty() && (1..3).all { masters[it]?.isChecked == true }
    }

    /**
     * Runs after the box has toggled, so isChecked is the new value to copy onto the rows.
     */
    private fun masterClick(i: Int) {
        val cb = masters[i] ?: return
        val v = cb.isChecked
        if (i == 0) {
            // Only available parts change; parts that are not available keep their state.
            rows.forEach { for (k in 0 until 3) if (it.avail[k]) it.checked[k] = v }
        } else {
            rows.forEach { if (it.avail[i - 1]) it.checked[i - 1] = v }
        }
        selAdapter.notifyDataSetChanged()
        refreshHead()
    }

    /**
     * A row is selected if any part is ticked, whatever the current search filter.
     */
    private fun selectedRows() = rows.filter { it.checked[0] || it.checked[1] || it.checked[2] }

    /**
     * The extras are parallel arrays in the same order; cpIds is added only in manage mode.
     */
    private fun launchOps(isRestore: Boolean) {
        val sel = selectedRows()
        if (sel.isEmpty()) {
            Toast.makeText(this, "未选择任何应用", Toast.LENGTH_SHORT).show()
            return
        }
        val i = Intent(this, AppBackupRestoreActivity::class.java)
            .putExtra("isBackup", !isRestore)
            .putExtra("userId", userId)
            .putExtra("pkgs", sel.map { it.pkg }.toTypedArray())
            .putExtra("modes", sel.map { it.selectedMode() }.toTypedArray())
        if (manage) i.putExtra("cpIds", sel.map { it.cpId }.toTypedArray())
        startActivity(i)
    }

    /**
     * Deletes the ticked parts of each selected row's latest checkpoint after the user confirms.
     */
    private fun doDelete() {
        val sel = selectedRows()
        if (sel.isEmpty()) {
            Toast.makeText(this, "未选择任何应用", Toast.LENGTH_SHORT).show()
            return
        }
        AlertDialog.Builder(this)
            .setMessage("是否删除所选 ${sel.size} 个应用勾选的备份分区？")
            .setPositiveButton(R.string.ok) { _, _ ->
                Thread {
                    sel.forEach { r ->
                        val parts = HashSet<String>()
                        if (r.checked[0]) parts.add("apk")
                        if (r.checked[1]) parts.add("user")
                        if (r.checked[2]) parts.add("data")
                        // Each package fails on its own: errors are logged, the loop goes on, and
                        // the list reloads at the end.
                        runCatching { BackupManager.deleteBackupParts(r.pkg, r.cpId, parts) }
                            .onFailure { Logger.log("deleteParts:${r.pkg}", it) }
                    }
                    runOnUiThread { loadRows() }
                }.start()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    private inner class SelAdapter : RecyclerView.Adapter<SelAdapter.VH>() {
        inner class VH(v: android.view.View) : RecyclerView.ViewHolder(v) {
            val icon: ImageView = v.findViewById(R.id.icon)
            val name: TextView = v.findViewById(R.id.name)
            val info: TextView = v.findViewById(R.id.info)
            val time: TextView = v.findViewById(R.id.time)
            val boxes = arrayOf<CheckBox>(
                v.findViewById(R.id.cApk), v.findViewById(R.id.cUser), v.findViewById(R.id.cData)
            )
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_app_select, parent, false))

        override fun getItemCount() = shown.size

        override fun onBindViewHolder(h: VH, pos: Int) {
            val r = shown[pos]
            h.name.text =
                if (r.versionName.isNotEmpty()) "${r.displayLabel} ${r.versionName}(${r.versionCode})"
                else r.displayLabel
            // Strike-through marks packages that are not installed, which only occurs in manage
            // mode.
            h.name.paintFlags = if (r.installed) h.name.paintFlags and
                    android.graphics.Paint.STRIKE_THRU_TEXT_FLAG.inv()
            else h.name.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
            val prefix = "${r.backupCount}个备份 "
            val s = SpannableString(prefix + r.pkg)
            // Colours only the package name: prefix "3个备份 " is 5 characters, so the span starts at
            // index 5.
            s.setSpan(ForegroundColorSpan(0xFF0061A3.toInt()), prefix.length, s.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            h.info.text = s
            // The time line shows only for manage rows with a known time.
            if (manage && r.backupTime > 0) {
                h.time.visibility = View.VISIBLE
                h.time.text = "备份时间:" + outFmt.format(Date(r.backupTime))
            } else h.time.visibility = View.GONE
            h.icon.setImageDrawable(r.icon)
            for (i in 0 until 3) {
                // Clearing the listener before setting isChecked stops a recycled view from
                // writing this row's state into the row it showed before.
                h.boxes[i].setOnCheckedChangeListener(null)
                h.boxes[i].isEnabled = r.avail[i]
                h.boxes[i].isChecked = r.checked[i]
                h.boxes[i].setOnCheckedChangeListener { _, v ->
                    r.checked[i] = v
                    refreshHead()
                }
            }
            h.itemView.setOnClickListener {
                // AppInfoActivity shows AppInfoLoader's record, so a package it has not listed
                // yet (e.g. just received) is loaded through it first, on the app's executor.
                AppContext.executor.execute {
                    if (AppInfoLoader.entries[r.pkg] == null) AppInfoLoader().apply { loadListener = LoadListener {} }.run()
                    runOnUiThread {
                        startActivity(
                            Intent(this@AppSelectActivity, AppInfoActivity::class.java)
                                .putExtra("pkg", r.pkg).putExtra("userId", userId)
                        )
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val mi = menu.add(0, 0, 0, "搜索")
        mi.setIcon(android.R.drawable.ic_menu_search)
        mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
        val sv = SearchView(this)
        sv.queryHint = getString(R.string.search_hint)
        sv.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(q: String?) = true
            // Filters on every keystroke; a submit is consumed and does nothing more.
            override fun onQueryTextChange(newText: String?): Boolean {
                applyFilter(newText.orEmpty())
                selAdapter.notifyDataSetChanged()
                return true
            }
        })
        mi.actionView = sv
        return true
    }

    /**
     * Trims the query and matches it case-insensitively as a substring of the package name or
     * label; a blank query shows all rows. query stores the untrimmed text.
     */
    private fun applyFilter(q: String) {
        query = q
        shown.clear()
        val k = q.trim().lowercase()
        if (k.isEmpty()) shown.addAll(rows)
        else shown.addAll(rows.filter {
            it.pkg.lowercase().contains(k) || it.displayLabel.lowercase().contains(k)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the screen.
        if (item.itemId == android.R.id.home) { finish(); return true }
        return super.onOptionsItemSelected(item)
    }
}
