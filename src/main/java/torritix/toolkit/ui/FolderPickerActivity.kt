/*
 * Lets the user browse directories with root shell commands and choose one as the backup folder.
 * The path EditText is the shared state: tapping a row or "..", the refresh button and the
 * new-folder dialog all read it, and row taps rewrite it before calling load(). load() lists
 * subdirectories on a worker thread, then refills the items list that the adapter shares, on the
 * UI thread. OK stores the chosen path in both Prefs and storage.PathProvider.
 */
package torritix.toolkit.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import torritix.toolkit.Logger
import torritix.toolkit.Prefs
import torritix.toolkit.R
import torritix.toolkit.Root

/** 备份根目录选择器 — 浏览、新建目录，选定后作为备份文件夹 */
class FolderPickerActivity : AppCompatActivity() {
    private lateinit var adapter: FolderAdapter
    private val items = mutableListOf<String>()
    private lateinit var pathView: EditText

    /**
     * Blank or whitespace-only input is treated as the root, so "  " yields "/".
     */
    private fun currentPath(): String = pathView.text.toString().trim().ifEmpty { "/" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder_picker)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "请选择文件夹"
        pathView = findViewById(R.id.path)
        pathView.setText(Prefs.backupHome)
        val list = findViewById<RecyclerView>(R.id.list)
        adapter = FolderAdapter(items) { name ->
            val cur = currentPath().trimEnd()
            // For example, "/sdcard/Backup" goes up to "/sdcard", and "/sdcard" gives an empty
            // parent that becomes "/".
            val next = if (name == "..") {
                // 上一目录：截去最后一段（根目录保持 /）
                val parent = cur.substringBeforeLast('/')
                if (parent.isEmpty()) "/" else parent
            } else {
                "$cur/$name"
            }
            // The text must be set before load(), because load() reads the path from this field.
            pathView.setText(next)
            load()
        }
        list.layoutManager = LinearLayoutManager(this)
        list.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        list.adapter = adapter

        findViewById<Button>(R.id.btnCancel).setOnClickListener { finish() }
        findViewById<Button>(R.id.btnOk).setOnClickListener {
            val p = currentPath()
            // Only absolute paths are accepted; anything else keeps the activity open and saves
            // nothing.
            if (!p.startsWith("/")) { Toast.makeText(this, "", Toast.LENGTH_SHORT).show(); return@setOnClickListener }
            Prefs.backupHome = p
            // Both stores are updated so later reads from either see the new folder.
            storage.PathProvider.backupHome = p
            finish()
        }
        // The first listing starts from the saved backupHome shown in the field.
        load()
    }

    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 0, "").setIcon(android.R.drawable.ic_menu_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 2, 0, "").setIcon(android.R.drawable.ic_popup_sync)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> newFolder()
            2 -> load()
        }
        // Custom items are handled above and still passed to the superclass, whose result is
        // returned.
        return super.onOptionsItemSelected(item)
    }

    private fun newFolder() {
        val input = EditText(this)
        AlertDialog.Builder(this).setTitle("").setView(input)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val name = input.text.toString().trim()
                if (name.isEmpty()) { return@setPositiveButton }
                // The name may contain slashes; with -p, "a/b" creates both levels under the
                // current path.
                Root.su("mkdir -p " + Root.esc(currentPath().trimEnd() + "/" + name))
                load()
            }.show()
    }

    private fun load() {
        // The path is captured before the thread starts so the UI callback can tell whether it is
        // stale.
        val path = currentPath()
        Thread {
            val list = try {
                // 规范化：相对路径（如 ./ ）交给 shell realpath 解析
                var resolved = Root.su("realpath ${Root.esc(path)} 2>/dev/null")
                    .firstOrNull()?.trim() ?: path
                // If realpath prints nothing (firstOrNull gives null) or prints a non-absolute
                // line, the typed path is used as is.
                if (!resolved.startsWith("/")) resolved = path
                // Only direct subdirectories are listed; each full path is cut to its last segment
                // ("/sdcard/Backup/app" becomes "app") and sorted ignoring case.
                Root.su("find ${Root.esc(resolved)} -mindepth 1 -maxdepth 1 -type d 2>/dev/null")
                    .map { it.trim().substringAfterLast('/') }
                    .filter { it.isNotEmpty() }
                    .sortedBy { it.lowercase() }
            } catch (t: Throwable) {
                Logger.log("FolderPicker.load", t)
                // On any failure the list is empty, so only ".." shows, or nothing at the root.
                emptyList()
            }
            runOnUiThread {
                // 路径已被更新的一次加载换掉：这份列表已过时，不再显示
                if (path != currentPath()) return@runOnUiThread
                // items is the same list instance the adapter holds, so it is changed in place and
                // then the adapter is notified.
                items.clear()
                // 非根目录时出现“上一目录”
                if (path != "/") items.add("..")
                items.addAll(list)
                adapter.notifyDataSetChanged()
            }
        }.start()
    }

    private class FolderAdapter(
        val items: List<String>,
        val onClick: (String) -> Unit
    ) : RecyclerView.Adapter<FolderAdapter.H>() {
        class H(parent: ViewGroup) : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_folder, parent, false)) {
            val name: TextView = itemView.findViewById(R.id.name)
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = H(parent)
        override fun getItemCount() = items.size
        override fun onBindViewHolder(h: H, position: Int) {
            h.name.text = items[position]
            // The position is read when the row is clicked, not when it is bound, so the name
            // matches the current contents of items.
            h.itemView.setOnClickListener { onClick(items[h.bindingAdapterPosition]) }
        }
    }
}
