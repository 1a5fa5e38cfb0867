/*
 * Backs a RecyclerView of app entries with a full list and a filtered view of it. setData replaces
 * the full list and resets the filter, and applyFilter rebuilds the shown list by package name or
 * label match. Each row shows its entry's label, backup count, frozen mark and update time. In
 * selection mode a tap toggles the entry's checked flag, which lives on the AppEntry itself, so
 * the check survives filtering.
 */
package torritix.toolkit.ui

import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import torritix.toolkit.AppEntry
import torritix.toolkit.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class AppAdapter(
    private val onClick: (AppEntry) -> Unit,
    private val onLongClick: (AppEntry) -> Unit
) : RecyclerView.Adapter<AppAdapter.VH>() {

    // 多选模式：显示每行 checkbox
    var selectionMode = false
        set(v) { field = v; notifyDataSetChanged() }

    /**
     * Full data set. checkedItems and clearChecks work on it, so checks on rows hidden by the
     * filter still count.
     */
    private val all = ArrayList<AppEntry>()
    /**
     * The subset of all that is currently displayed; adapter positions index into this list.
     */
    private val shown = ArrayList<AppEntry>()
    /**
     * Last filter string exactly as given, untrimmed; it is set only through applyFilter.
     */
    var query = ""
        private set
    private var showTime = true
    /**
     * Two-digit year pattern; Locale.US keeps the digits ASCII whatever the device locale.
     */
    private val timeFmt = SimpleDateFormat("yy-MM-dd HH:mm:ss", Locale.US)

    fun setData(list: List<AppEntry>, showTime: Boolean) {
        // Copies the caller's list into all, so later changes to that list don't reach the
        // adapter. The entries themselves are shared.
        all.clear(); all.addAll(list); this.showTime = showTime
        // Any previous query is cleared, so every entry is shown again.
        applyFilter("")
    }

    fun applyFilter(q: String) {
        query = q
        shown.clear()
        // Case-insensitive substring match: " Ex" becomes "ex" and matches the package
        // com.example.app.
        val term = q.trim().lowercase()
        if (term.isEmpty()) shown.addAll(all)
        else shown.addAll(all.filter {
            it.pkg.lowercase().contains(term) || it.displayLabel.lowercase().contains(term)
        })
        notifyDataSetChanged()
    }

    fun checkedItems(): List<AppEntry> = all.filter { it.checked }
    /**
     * Setting selectionMode also calls notifyDataSetChanged, which redraws the rows without
     * checkboxes.
     */
    fun clearChecks() { all.forEach { it.checked = false }; selectionMode = false }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    override fun getItemCount() = shown.size

    override fun onBindViewHolder(h: VH, position: Int) {
        val e = shown[position]
        // Example: label Foo, versionName 1.2 and versionCode 5 give "Foo 1.2(5)"; an empty
        // versionName shows the label only.
        h.name.text = if (e.versionName.isNotEmpty())
            "${e.displayLabel} ${e.versionName}(${e.versionCode})" else e.displayLabel
        // 未安装：名字加删除线
        h.name.paintFlags = if (e.installed) h.name.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                            else h.name.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
        // 信息行：N个备份 + 冻结标记 + 更新时间
        val sb = StringBuilder("${e.backupCount}个备份")
        if (e.isFrozen) sb.append(" · ❄已冻结")
        // A lastUpdate of 0 or less counts as unknown and is omitted; otherwise it is taken as
        // epoch milliseconds.
        if (showTime && e.lastUpdate > 0L) sb.append(" · ").append(timeFmt.format(Date(e.lastUpdate)))
        h.info.text = sb.toString()
        h.info.visibility = View.VISIBLE
        h.pkg.text = e.pkg
        h.icon.setImageDrawable(e.icon)

        // 多选复选框（仅 selectionMode 显示）
        h.box.visibility = if (selectionMode) View.VISIBLE else View.GONE
        // The listener is cleared before setting isChecked, so a recycled view's old listener
        // can't write this state into the previous entry.
        h.box.setOnCheckedChangeListener(null)
        h.box.isChecked = e.checked
        h.box.setOnCheckedChangeListener { _, c -> e.checked = c }

        h.rootRow.setOnClickListener {
            // A row tap updates both the entry and the box, and the box's listener then writes the
            // same value again.
            if (selectionMode) { e.checked = !e.checked; h.box.isChecked = e.checked }
            else onClick(e)
        }
        // Returning true consumes the long press, so no click follows it.
        h.rootRow.setOnLongClickListener { onLongClick(e); true }
    }

    /**
     * Looks up the row's views once per inflated item_app layout.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val icon: ImageView = v.findViewById(R.id.icon)
        val name: TextView = v.findViewById(R.id.name)
        val pkg: TextView = v.findViewById(R.id.pkg)
        val info: TextView = v.findViewById(R.id.info)
        val box: CheckBox = v.findViewById(R.id.box)
        val rootRow: LinearLayout = v.findViewById(R.id.row)
    }
}
