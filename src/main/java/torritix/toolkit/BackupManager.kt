/*
 * Drives app and file backups on a rooted device by building shell command text and running it
 * through Root, which returns output lines, a string, or a success flag. App backups live under
 * backupHome()/AppBackup/<pkg>, one archive per checkpoint part, named <cpId>-<part>.tar<ext>.
 * Each such folder also holds an AppBackup.Info JSON file of labels and notes, and an index that
 * syncIndex keeps in line with the archives on disk. Batch operations send the ENV line first, so
 * the helper commands in rc.sh (app_init, compress_init, app_backup and the others) are defined.
 * Success means suLines returned true and no output line looked like a failure.
 */
package torritix.toolkit

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import backup.AppInfoLoader
import backup.BackupRecord
import org.json.JSONObject

object BackupManager {

    /**
     * Joined before helper calls, or sent as its own line. It puts the toolkit directory on PATH
     * and sources rc.sh with its output discarded, so each later line in the same shell can call
     * its functions.
     */
    private const val ENV = "export PATH=/data/local/tmp/mxtoolkit:\$PATH; . /data/local/tmp/mxtoolkit/rc.sh >/dev/null 2>&1"

    /** Checkpoint id: current time in unix millis, as a string. */
    fun newCpId(): String = System.currentTimeMillis().toString()

    fun backupHome(): String = Prefs.backupHome.trimEnd(*charArrayOf())

    // ---------- apps list ----------

    /** Returns (id, name) of each user on the device, or user 0 if none are listed. */
    fun listUsers(): List<Pair<Int, String>> {
        // The output is matched as one string. For a line like "UserInfo{0:Owner:c13} running" the
        // regex yields id 0 and name "Owner", since the name group stops at the next ':' or '}'.
        val out = Root.suString("pm list users 2>/dev/null")
        val users = ArrayList<Pair<Int, String>>()
        Regex("UserInfo\\{(\\d+):([^:}]+)").findAll(out).forEach {
            users.add(it.groupValues[1].toInt() to it.groupValues[2])
        }
        // If nothing matched, for example because the pm call failed, one fallback entry is added.
        // Callers therefore always get at least user 0, with an empty name.
        if (users.isEmpty()) users.add(0 to "")
        return users
    }

    /**
     * Package names of a user (system packages dropped unless [showSystem]),
     * plus the sets of system and disabled packages.
     */
    fun listPackages(userId: Int, showSystem: Boolean):
            Triple<List<String>, Set<String>, Set<String>> {
        val userFlag = "--user $userId"
        val allLines = Root.su("pm list packages $userFlag 2>/dev/null")
        // Each line looks like "package:com.example"; the prefix and whitespace are stripped, and
        // blank lines are dropped so they cannot reach the filter.
        val pkgs = allLines.map { it.removePrefix("package:").trim() }.filter { it.isNotEmpty() }
        val sysPkgs = Root.su("pm list packages -s $userFlag 2>/dev/null")
            .map { it.removePrefix("package:").trim() }.toSet()
        val disPkgs = Root.su("pm list packages -d $userFlag 2>/dev/null")
            .map { it.removePrefix("package:").trim() }.toSet()
        // Only the first list is filtered; the system and disabled sets are returned whole, so
        // callers can mark entries whatever showSystem is.
        val finalPkgs = if (showSystem) pkgs else pkgs.filterNot { it in sysPkgs }
        return Triple(finalPkgs, sysPkgs, disPkgs)
    }

    /**
     * Fill label, version and install times of the given entries from this
     * app's PackageManager, falling back to a per-package lookup for
     * packages missing from the installed list.
     */
    fun enrichUser0(ctx: Context, entries: List<AppEntry>) {
        val pm = ctx.packageManager
        // getInstalledPackages can throw; continue with an empty list then.
        val all = try {
            // One bulk query is made and indexed by package name, so most entries need no
            // per-package lookup. If a name appears twice, the later PackageInfo wins.
            pm.getInstalledPackages(PackageManager.GET_META_DATA or PackageManager.GET_DISABLED_COMPONENTS)
        } catch (e: Throwable) {
            Logger.log("enrich", e)
            emptyList()
        }
        Logger.log("enrichUser0", Throwable("getInstalledPackages=${all.size}"))
        val map = HashMap<String, PackageInfo>()
        all.forEach { map[it.packageName] = it }
        for (e in entries) {
            var info = map[e.pkg]
            // fall back to a direct lookup
            if (info == null) {
                // A package this app cannot see stays unresolved, and its entry keeps the values
                // it already had.
                info = try { pm.getPackageInfo(e.pkg, 0) } catch (t: Throwable) {
                    Logger.log("enrichOne:${e.pkg}", t); null
                }
                if (info == null) continue
            }
            try {
                // If the label comes back empty, loadLabel is tried next. If anything in this
                // block throws, the fields assigned before the throw stay set and the loop moves
                // on.
                e.label = pm.getApplicationLabel(info.applicationInfo)?.toString() ?: ""
                if (e.label.isEmpty()) e.label = info.applicationInfo.loadLabel(pm)?.toString() ?: ""
                e.versionName = info.versionName ?: ""
                e.versionCode = info.longVersionCode
                e.firstInstall = info.firstInstallTime
                e.lastUpdate = info.lastUpdateTime
            } catch (t: Throwable) {
                Logger.log("enrich:${e.pkg}", t)
            }
        }
    }

    /**
     * Returns null, instead of throwing, when the package is not installed or cannot be read.
     */
    fun icon(ctx: Context, pkg: String): Drawable? = try {
        ctx.packageManager.getApplicationIcon(pkg)
    } catch (_: Throwable) { null }

    /** Persist an icon bitmap to app-internal storage for cheap re-use. */
    fun saveIconCache(ctx: Context, pkg: String, icon: Drawable?) {
        if (icon == null) return
        try {
            // A BitmapDrawable is saved as it is. Any other drawable, such as an adaptive icon, is
            // drawn onto a new 96x96 ARGB bitmap first.
            val bmp = if (icon is BitmapDrawable) icon.bitmap
            else {
                val b = android.graphics.Bitmap.createBitmap(96, 96, android.graphics.Bitmap.Config.ARGB_8888)
                val c = android.graphics.Canvas(b); icon.setBounds(0,0,96,96); icon.draw(c); b
            }
            java.io.File(ctx.filesDir, "icons").mkdirs()
            // Overwrites filesDir/icons/<pkg>.png. PNG ignores the quality value of 100, so the
            // stored bitmap is lossless.
            java.io.FileOutputStream(java.io.File(ctx.filesDir, "icons/$pkg.png")).use {
                bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it)
            }
        } catch (t: Throwable) { Logger.log("saveIconCache", t) }
    }

    fun loadIconCache(ctx: Context, pkg: String): Drawable? = try {
        val f = java.io.File(ctx.filesDir, "icons/$pkg.png")
        // Returns null when no cached file exists. Otherwise the icon is decoded again from the
        // PNG written by saveIconCache.
        if (f.isFile) android.graphics.drawable.BitmapDrawable(
            ctx.resources, android.graphics.BitmapFactory.decodeFile(f.absolutePath)) else null
    } catch (_: Throwable) { null }

    /**
     * Extract the icon from a checkpoint's apk part (root). Returns null if
     * no backup exists or extraction fails.
     */
    fun iconFromBackup(ctx: Context, pkg: String, cpId: String): Drawable? {
        return try {
            val dir = "${backupHome()}/AppBackup/$pkg"
            // The glob "<cpId>-apk.tar*" needs "apk.tar" right after the dash, so apk_obb archives
            // do not match. Only the first listed match is used.
            val tar = Root.su("ls -1 ${Root.esc(dir)}/${Root.esc(cpId)}-apk.tar* 2>/dev/null | head -1").firstOrNull()?.trim()
            if (tar.isNullOrEmpty()) return null
            val tmp = java.io.File(ctx.cacheDir, "apkicon"); tmp.mkdirs()
            val dst = java.io.File(tmp, "$pkg"); val apk = java.io.File(tmp, "$pkg.apk")
            // Run as root in one shell: unpack the archive to a temp tar, pull out only base.apk,
            // rename it to <pkg>.apk, and delete the temp tar. chmod 644 makes the root-owned file
            // readable by this app, so the PackageManager calls below can open it.
            Root.suLines(listOf(ENV,
                "decompress ${Root.esc(tar)} ${Root.esc(dst.absolutePath)} >/dev/null 2>&1",
                "tar -xf ${Root.esc(dst.absolutePath)} -C ${Root.esc(tmp.absolutePath)} base.apk 2>/dev/null",
                "mv -f ${Root.esc(tmp.absolutePath + "/base.apk")} ${Root.esc(apk.absolutePath)} 2>/dev/null",
                "rm -f ${Root.esc(dst.absolutePath)}", "chmod 644 ${Root.esc(apk.absolutePath)}"
            )) { }
            if (!apk.isFile) return null
            val info: PackageInfo? = ctx.packageManager.getPackageArchiveInfo(
                apk.absolutePath, 0)
            val appInfo = info?.applicationInfo ?: return null
            // Archive info does not point at the apk file. Both source paths must be set before
            // getApplicationIcon can load resources from it.
            appInfo.sourceDir = apk.absolutePath
            appInfo.publicSourceDir = apk.absolutePath
            val ic = ctx.packageManager.getApplicationIcon(appInfo)
            // The extracted apk is removed once the icon is loaded; the drawable does not need the
            // file any more.
            apk.delete()
            ic
        } catch (t: Throwable) { Logger.log("iconFromBackup", t); null }
    }

    // ---------- per-backup metadata (AppBackup.Info json) ----------

    /** Escape backslashes and quotes for inline JSON strings. */
    private fun jsonEscape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"")

    /**
     * Used only for 14-digit checkpoint ids. It parses in the device's default time zone.
     */
    private val cpIdFmt = java.text.SimpleDateFormat("yyyyMMddHHmmss", java.util.Locale.US)

    /**
     * Write metadata after a successful backup:
     * - backupTime  = checkpoint time in unix millis
     * - backupTime2 = the entry's lastUpdate
     * Keeps an existing note/cpNotes if present.
     */
    fun writeBackupInfo(pkg: String, entry: AppEntry, cpId: String) {
        val file = "${backupHome()}/AppBackup/$pkg/AppBackup.Info"
        // cpId is usually unix millis (see newCpId); 14-char ids starting with "20" go through cpIdFmt
        val bt = if (cpId.length == 14 && cpId.startsWith("20")) {
            try { cpIdFmt.parse(cpId)?.time ?: System.currentTimeMillis() } catch (_: Throwable) { System.currentTimeMillis() }
        } else cpId.toLongOrNull() ?: System.currentTimeMillis()
        val existing = readBackupInfoRaw(pkg)
        // Starting from the existing JSON keeps note, cpNotes and any other keys. If the file is
        // unreadable JSON, it is replaced by a new object, and the earlier notes are lost.
        val json = try { if (existing != null) JSONObject(existing) else JSONObject() }
            catch (_: Throwable) { JSONObject() }
        json.put("backupTime", bt)
        json.put("backupTime2", entry.lastUpdate)
        json.put("name", entry.displayLabel)
        json.put("versionCode", entry.versionCode)
        json.put("versionName", entry.versionName)
        if (!json.has("note")) json.put("note", "")
        if (!json.has("cpNotes")) json.put("cpNotes", JSONObject())
        // printf '%s' writes the JSON text literally, so '%' or backslashes in labels are not read
        // as format directives.
        Root.su("printf '%s' ${Root.esc(json.toString())} > ${Root.esc(file)}")
    }

    private fun readBackupInfoRaw(pkg: String): String? {
        val f = "${backupHome()}/AppBackup/$pkg/AppBackup.Info"
        val s = Root.suString("cat ${Root.esc(f)} 2>/dev/null").trim()
        // An empty or missing file is treated as no metadata.
        return if (s.isEmpty()) null else s
    }

    // ---------- backup ----------

    /**
     * Backup each entry as its own checkpoint (a new id per app, or
     * [cpIdOverride] for all). Returns overall success.
     */
    fun backupApps(userId: Int, apps: List<AppEntry>, mode: String,
                   cpIdOverride: String? = null, onLine: (String) -> Unit): Boolean {
        // Records which checkpoint id each package got, so the metadata written later matches the
        // archive names. If a package is listed twice, the last id is kept.
        val cpIdByPkg = HashMap<String, String>()
        val lines = ArrayList<String>()
        lines.add(ENV)
        // The whole batch becomes one script: init for the user and home, compression setup from
        // Prefs, then one app_backup line per app, run in a single root shell.
        lines.add("app_init $userId ${Root.esc(backupHome())} 1 0")
        lines.add("compress_init ${Root.esc(Prefs.backupExt)} ${Prefs.compressLevel}")
        for (a in apps) {
            val cp = cpIdOverride ?: newCpId()
            cpIdByPkg[a.pkg] = cp
            lines.add("app_backup ${Root.esc(a.pkg)} ${Root.esc(cp)} ${Root.esc(mode)}")
        }
        var anyFailed = false
        // Every output line is passed to onLine. A line starting with "!!", or containing the
        // script's failure marker text, sets anyFailed even when the shell exits with success.
        val ok = Root.suLines(lines) {
            if (it.startsWith("!!") || it.contains("失败")) anyFailed = true
            onLine(it)
        }
        // Only write metadata if the root script reported full success.
        if (ok && !anyFailed) {
            // If the checkpoint id is somehow missing, "" is passed, and writeBackupInfo falls
            // back to the current time.
            for (a in apps) writeBackupInfo(a.pkg, a, cpIdByPkg[a.pkg] ?: "")
        }
        // The index is synced even after a failure, so any archives that were written still get
        // listed.
        for (a in apps) syncIndex(a.pkg)
        return ok && !anyFailed
    }

    // ---------- restore ----------

    fun restoreApps(userId: Int, targets: List<Pair<AppEntry, String>>,
                    mode: String, onLine: (String) -> Unit): Boolean {
        val lines = ArrayList<String>()
        lines.add(ENV)
        // The last app_init argument is 1 when Prefs.compatibilityMode is on, and 0 otherwise. No
        // compress_init is sent for restores.
        lines.add("app_init $userId ${Root.esc(backupHome())} 0 ${if (Prefs.compatibilityMode) 1 else 0}")
        for ((a, cp) in targets) {
            // A target without a checkpoint ends the whole call before any command runs. Only the
            // package name is reported, and no app is restored.
            if (cp.isEmpty()) { onLine("${a.pkg}"); return false }
            lines.add("app_restore ${Root.esc(a.pkg)} ${Root.esc(cp)} ${Root.esc(mode)}")
        }
        var anyFailed = false
        val ok = Root.suLines(lines) {
            if (it.startsWith("!!") || it.contains("失败")) anyFailed = true
            onLine(it)
        }
        return ok && !anyFailed
    }

    // ---------- per-app ops ----------

    /** op: freeze | thaw | clear | stop | uninstall. Returns output text. */
    fun appOp(op: String, userId: Int, pkg: String): String {
        // An unknown op returns at once, without running a shell command.
        val cmd = when (op) {
            "freeze" -> "pm disable --user $userId ${Root.esc(pkg)}"
            "thaw" -> "pm enable --user $userId ${Root.esc(pkg)}"
            "clear" -> "pm clear --user $userId ${Root.esc(pkg)}"
            "stop" -> "am force-stop --user $userId ${Root.esc(pkg)}"
            "uninstall" -> "pm uninstall --user $userId ${Root.esc(pkg)}"
            else -> return "unknown op"
        }
        // stderr is merged into the output and the exit status is added as "exit=N", so callers
        // see both the message and the code.
        return Root.suString("$cmd 2>&1; echo exit=\$?")
    }

    /**
     * Monkey with a LAUNCHER category filter and a count of 1 sends one event, which starts the
     * app's launcher activity.
     */
    fun launch(pkg: String): String =
        // keep the last 2 lines of monkey output
        Root.suString("monkey -p ${Root.esc(pkg)} -c android.intent.category.LAUNCHER 1 2>&1 | tail -2")

    // ---------- list backups ----------

    /** File-name regex: <cpId>-(apk|apk_obb|user|user_de|data).tar(.ext) */
    private val fileRe = Regex("""^(.+)-(apk|apk_obb|user|user_de|data)\.tar(\.\w+)?$""")

    /** Walks AppBackup dir. files keyed by cpId (filename prefix) + part type. */
    fun listBackups(): List<BackupEntry> {
        val h = backupHome()
        // emit per-app: name json + file names
        val loopCmd = ENV + "; H=" +
            "${Root.esc(h)}; " +
            "[ -d \"\$H/AppBackup\" ] || exit 0; " +
            "cd \"\$H/AppBackup\" || exit 0; " +
            "for d in */; do d=\${d%/}; echo \"===\$d\"; " +
            "[ -f \"\$d/AppBackup.Info\" ] && cat \"\$d/AppBackup.Info\"; echo; " +
            "echo '---'; ls -1 \"\$d\"; done"
        val all = Root.su(loopCmd)
        val result = ArrayList<BackupEntry>()
        var cur: BackupEntry? = null
        var section: StringBuilder? = null
        // Finishes the current entry: reads the JSON fields if the collected text looks like an
        // object, then sorts checkpoint ids in descending string order. For ids of equal length,
        // such as unix millis, this puts the newest first.
        fun flush() {
            val c = cur ?: return
            val s = section?.toString()?.trim().orEmpty()
            if (s.startsWith("{")) {
                try {
                    val j = JSONObject(s)
                    c.name = j.optString("name"); c.note = j.optString("note")
                    c.versionName = j.optString("versionName")
                    c.versionCode = j.optInt("versionCode")
                    c.backupTime = j.optLong("backupTime")
                    j.optJSONObject("cpNotes")?.let { cn ->
                        cn.keys().forEach { k -> c.cpNotes[k] = cn.optString(k) }
                    }
                } catch (t: Throwable) { Logger.log("parseInfo", t) }
            }
            c.cpIds.sortDescending(); result.add(c)
        }
        var inFiles = false
        for (l in all) {
            // A new "===" line closes the previous entry. Lines after it and before "---" are
            // joined with no separator into the JSON text, and lines after "---" are file names.
            if (l.startsWith("===")) { flush(); cur = BackupEntry(l.removePrefix("===")); section = StringBuilder(); inFiles = false }
            else if (l == "---") { inFiles = true }
            else if (inFiles) {
                // Names that do not match fileRe, such as AppBackup.Info, are skipped.
                val m = fileRe.matchEntire(l.trim())
                if (m != null) {
                    val cp = m.groupValues[1]
                    val b = cur!!
                    if (cp !in b.cpIds) b.cpIds.add(cp)
                    val rawType = m.groupValues[2]
                    // apk_obb is counted as apk and user_de as user, so each checkpoint reports at
                    // most the three parts apk, user and data.
                    val norm = when (rawType) {
                        "apk", "apk_obb" -> "apk"
                        "user", "user_de" -> "user"
                        else -> "data"
                    }
                    b.cpParts.getOrPut(cp) { HashSet() }.add(norm)
                }
            } else { (section ?: StringBuilder().also { section = it }).append(l) }
        }
        // The last folder has no following "===" to trigger flush, so it is flushed here.
        flush()
        return result
    }

    // ---------- delete ----------

    fun deleteBackup(pkg: String, cpId: String?) {
        val dir = "${backupHome()}/AppBackup/$pkg"
        // A null cpId removes the whole package folder. Otherwise every file starting with
        // "<cpId>-" is removed, and syncIndex then drops the checkpoint and removes the folder if
        // no archive is left.
        if (cpId == null) Root.su("rm -rf ${Root.esc(dir)}")
        else Root.su("rm -f ${Root.esc(dir)}/${Root.esc(cpId)}-*")
        syncIndex(pkg)
    }

    /**
     * Delete the chosen parts of one checkpoint; removes the app dir if
     * nothing's left besides AppBackup.Info.
     */
    fun deleteBackupParts(pkg: String, cpId: String, parts: Set<String>) {
        val dir = "${backupHome()}/AppBackup/$pkg"
        val entries = ArrayList<String>()
        // Part names match those returned by listBackups. "apk" removes both apk and apk_obb
        // archives, and "user" removes both user and user_de.
        if ("apk" in parts) { entries.add("${Root.esc(cpId)}-apk.tar*"); entries.add("${Root.esc(cpId)}-apk_obb.tar*") }
        if ("user" in parts) { entries.add("${Root.esc(cpId)}-user.tar*"); entries.add("${Root.esc(cpId)}-user_de.tar*") }
        if ("data" in parts) { entries.add("${Root.esc(cpId)}-data.tar*") }
        // An empty set, or one without any known part, does nothing at all; syncIndex is not
        // called either.
        if (entries.isEmpty()) return
        val rmList = entries.joinToString(" ")
        // ls -A includes hidden files. So a folder holding only AppBackup.Info is removed here,
        // while one that still has a hidden index file is left for syncIndex to remove once no
        // archive remains.
        val cmd = "D=${Root.esc(dir)}; cd \"\$D\" && rm -f " +
            "$rmList; " +
            "left=\$(ls -1A \"\$D\" 2>/dev/null); " +
            "if [ -z \"\$left\" ] || [ \"\$left\" = \"AppBackup.Info\" ]; then rm -rf \"\$D\"; fi"
        Root.su(cmd)
        syncIndex(pkg)
    }

    /**
     * Brings the index of [pkg] (its record in AppInfoLoader.entries and its .BackupInfo) to the
     * checkpoints that have archives in its package folder: an added one in time order, a removed
     * one dropped, the notes on the others kept, the latest's parts rescanned; with no archive
     * left the folder goes. A folder that is not indexed yet gets its index here, as
     * AppInfoLoader builds one from the names.
     */
    fun syncIndex(pkg: String) {
        try {
            // A package missing from AppInfoLoader gets a new record named after the package,
            // registered before use, so later calls find it.
            val record = AppInfoLoader.entries[pkg] as BackupRecord? ?: BackupRecord(pkg).also { it.appName = pkg; AppInfoLoader.entries[pkg] = it }
            if (record.manifest == null) {
                val info = Root.suString("cat ${Root.esc(record.backupDirPath + "/.BackupInfo")} 2>/dev/null")
                // The saved index is read only when the record has no manifest loaded yet.
                if (info.isNotBlank()) record.loadManifest(JSONObject(info))
            }
            val dir = record.backupDirPath
            // Checkpoint times are the numeric cpIds of matching archive names. A non-numeric id
            // is left out, so it counts as no archive here.
            val times = Root.su("ls -1 ${Root.esc(dir)} 2>/dev/null")
                .mapNotNull { fileRe.matchEntire(it.trim())?.groupValues?.get(1)?.toLongOrNull() }.toSortedSet()
            // Set differences against the known times: a checkpoint whose archives are gone is
            // removed, and one found only on disk is added. The sorted set means additions go in
            // ascending time order.
            val known = record.backups?.let { list -> (0 until list.length()).map { list.getJSONObject(it).optLong("backupTime") } }.orEmpty()
            (known - times).forEach { record.removeBackup(it) }
            (times - known).forEach { record.addBackup(it, true) }
            // Rewrites the backups array in place, ordered by backupTime, so old and newly added
            // entries end up in one time order.
            record.backups?.let { list -> (0 until list.length()).map { list.getJSONObject(it) }.sortedBy { it.optLong("backupTime") }
                .forEachIndexed { i, backup -> list.put(i, backup) } }
            record.latestBackup?.let { record.setLatestBackup(it) }
            record.saveBackupInfo()
            // Runs after the save, so an empty package folder is deleted together with the index
            // file just written.
            if (times.isEmpty()) Root.su("rm -rf ${Root.esc(dir)}")
        } catch (t: Throwable) { Logger.log("syncIndex:$pkg", t) }
    }

    /** size of a checkpoint's files (returns bytes by category apk/user/data). */
    fun backupPartSizes(pkg: String, cpId: String): Map<String, Long> {
        val dir = "${backupHome()}/AppBackup/$pkg"
        // parse stat output lines: "name bytes"
        val out = Root.su("cd ${Root.esc(dir)} 2>/dev/null && for f in ${Root.esc(cpId)}-*.tar*; do [ -f \"\$f\" ] && echo \"\$f \$(stat -c%s \"\$f\")\"; done")
        // All three categories are present, with 0 when a part has no files, and they keep this
        // order.
        val map = linkedMapOf("apk" to 0L, "user" to 0L, "data" to 0L)
        for (l in out) {
            // Splitting at the last space keeps file names with spaces whole. For
            // "123-apk_obb.tar.zst 2048", 2048 is added to apk.
            val sp = l.lastIndexOf(' ')
            if (sp <= 0) continue
            val name = l.substring(0, sp); val sz = l.substring(sp + 1).trim().toLongOrNull() ?: continue
            val t = when {
                name.contains("-apk.") || name.contains("-apk_obb.") -> "apk"
                name.contains("-user.") || name.contains("-user_de.") -> "user"
                name.contains("-data.") -> "data"
                else -> continue
            }
            map[t] = (map[t] ?: 0L) + sz
        }
        return map
    }

    fun setBackupNote(pkg: String, note: String) {
        val file = "${backupHome()}/AppBackup/$pkg/AppBackup.Info"
        val existing = readBackupInfoRaw(pkg)
        val json = try {
            val j = if (existing != null) JSONObject(existing) else JSONObject()
            // Only note is changed, and name defaults to the package. If the existing text cannot
            // be parsed, a minimal object with just name and note is built by hand, and any other
            // fields are lost.
            j.put("note", note); if (!j.has("name")) j.put("name", pkg); j.toString()
        } catch (_: Throwable) {
            "{\"name\":\"${jsonEscape(pkg)}\",\"note\":\"${jsonEscape(note)}\"}"
        }
        Root.su("printf '%s' ${Root.esc(json)} > ${Root.esc(file)}")
    }

    /** Set (or clear, if note empty) a note for one specific checkpoint. */
    fun setBackupCpNote(pkg: String, cpId: String, note: String) {
        val file = "${backupHome()}/AppBackup/$pkg/AppBackup.Info"
        val existing = readBackupInfoRaw(pkg)
        val json = try {
            val j = if (existing != null) JSONObject(existing) else JSONObject()
            if (!j.has("name")) j.put("name", pkg)
            val cn = if (j.has("cpNotes")) j.getJSONObject("cpNotes") else JSONObject()
            // An empty note deletes this checkpoint's key, so cleared notes leave nothing behind
            // in cpNotes.
            if (note.isEmpty()) cn.remove(cpId) else cn.put(cpId, note)
            j.put("cpNotes", cn); j.toString()
        } catch (_: Throwable) {
            // Fallback when the stored JSON is unreadable: a new object with only name and this
            // one checkpoint note, if it is not empty.
            val cn = JSONObject(); if (note.isNotEmpty()) cn.put(cpId, note)
            "{\"name\":\"${jsonEscape(pkg)}\",\"cpNotes\":$cn}"
        }
        Root.su("printf '%s' ${Root.esc(json)} > ${Root.esc(file)}")
    }

    // ---------- file backup / restore ----------

    data class FsItem(val path: String, val name: String, val isDir: Boolean)

    fun listDir(path: String): List<FsItem> {
        /**
         * An empty path means /sdcard.
         */
        val p = if (path.isEmpty()) "/sdcard" else path
        /**
         * -p adds a trailing '/' to directories, which sets isDir and is then trimmed off. "." and
         * ".." from -a are filtered out.
         */
        val names = Root.su("ls -1ap ${Root.esc(p)} 2>/dev/null")
        return names.filter { it.isNotBlank() }.map {
            val dir = it.endsWith("/")
            val name = it.trimEnd('/')
            // The joined path trims a trailing slash. Listing "/" gives "/name", and listing
            // "/sdcard/" gives "/sdcard/name".
            if (name == "." || name == "..") null
            else FsItem("${p.trimEnd('/')}/$name", name, dir)
        }.filterNotNull().sortedWith(compareBy({ !it.isDir }, { it.name.lowercase() }))
    }

    /** Back up arbitrary paths into the FileBackup directory. */
    fun backupFiles(sources: List<String>, onLine: (String) -> Unit): Boolean {
        val h = backupHome()
        val fileDir = "$h/FileBackup"
        val lines = ArrayList<String>()
        lines.add(ENV)
        lines.add("compress_init ${Root.esc(Prefs.backupExt)} ${Prefs.compressLevel}")
        // Every source is archived into the same FileBackup folder under the backup home, using
        // the compression from Prefs.
        for (p in sources) lines.add("file_backup ${Root.esc(p)} ${Root.esc(fileDir)}")
        var failed = false
        // Uses the same failure rule as app backups: a line starting with "!!" or containing the
        // failure marker text fails the whole batch.
        val ok = Root.suLines(lines) { if (it.startsWith("!!") || it.contains("失败")) failed = true; onLine(it) }
        return ok && !failed
    }

    /** restore a file/dir backup to a target dir. */
    fun restoreFile(archive: String, targetDir: String, onLine: (String) -> Unit): Boolean {
        // Restores a single archive into targetDir. No compress_init is sent, and unpacking is
        // left to file_restore.
        val lines = listOf(ENV,
            "file_restore ${Root.esc(archive)} ${Root.esc(targetDir)}")
        var failed = false
        val ok = Root.suLines(lines) { if (it.startsWith("!!") || it.contains("失败")) failed = true; onLine(it) }
        return ok && !failed
    }

}
