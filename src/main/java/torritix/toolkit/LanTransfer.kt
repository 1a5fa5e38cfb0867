/*
 * Shares root-owned app backups between devices over a plain HTTP/1.1 socket server and fetches
 * them from another device as a client. `start` binds a port, creates a fresh pairing key and runs
 * an accept loop that hands each connection to `handle` on a cached thread pool. `handle` answers
 * only `GET` requests under `/KEY/`, routing `/list` to `listJson` and `/file` to `sendFile`, both
 * of which read the backup tree through the root shell. On the receiving side, `normalizeBase`
 * builds the base URL, `fetchList` parses the JSON listing, `download` streams one file to a temp
 * file and `saveToBackup` moves it into place. `isPlainName` guards package and file names at
 * every step where they become path segments.
 */
package torritix.toolkit

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray
import org.json.JSONObject

object LanTransfer {

    const val DEFAULT_PORT = 8080

    private var server: ServerSocket? = null
    /**
     * Shared between the caller of `start`/`stop` and the accept thread; clearing it lets that
     * loop exit once `accept` throws after the socket is closed.
     */
    private val running = AtomicBoolean(false)
    private val pool = Executors.newCachedThreadPool()
    /** Pairing key made at each start: the sending screen shows it after the port, and only requests under /KEY/ are answered. */
    var key = ""
        private set

    fun isRunning() = running.get()

    /** Return this device's IPv4 address, preferring private-range ones, or null. */
    fun localIp(): String? {
        val ips = mutableListOf<String>()
        try {
            val ifaces = NetworkInterface.getNetworkInterfaces()
            while (ifaces.hasMoreElements()) {
                val ni = ifaces.nextElement()
                if (!ni.isUp || ni.isLoopback) continue
                val addrs = ni.inetAddresses
                while (addrs.hasMoreElements()) {
                    val a = addrs.nextElement()
                    // Only IPv4, non-loopback addresses on interfaces that are up are collected,
                    // in enumeration order.
                    if (!a.isLoopbackAddress && a is Inet4Address) a.hostAddress?.let { ips.add(it) }
                }
            }
        } catch (t: Throwable) {
            Logger.log("LanTransfer.localIp", t)
        }
        // A prefix match picks the first address beginning with 192.168., 10. or 172.; otherwise
        // the first collected address is returned, or null if none was found.
        return ips.firstOrNull { it.startsWith("192.168.") || it.startsWith("10.") || it.startsWith("172.") }
            ?: ips.firstOrNull()
    }

    /** Start the HTTP server on an available port (tries base, base+1 …). Returns the port. */
    fun start(port: Int = DEFAULT_PORT): Int {
        // Closes any earlier server first, so there is at most one listening socket; the previous
        // key is replaced below.
        stop()
        var p = port
        var sock: ServerSocket? = null
        // Tries at most 20 ports, from `port` to `port`+19. With the default that is 8080..8099;
        // the first bind that succeeds stops the loop, and if all fail an `IllegalStateException`
        // is thrown.
        while (p < port + 20 && sock == null) {
            try { sock = ServerSocket(p) } catch (_: Throwable) { p++ }
        }
        val ss = sock ?: throw IllegalStateException("")
        server = ss
        // 50 random bits are at most 2^50−1 ≈ 1.13e15, which is below 36^10 ≈ 3.66e15, so base 36
        // never needs more than 10 digits; padding makes the key exactly 10 characters.
        key = java.math.BigInteger(50, SecureRandom()).toString(36).padStart(10, '0')
        running.set(true)
        Thread {
            while (running.get() && !ss.isClosed) {
                try {
                    val client = ss.accept()
                    // Each connection is handled on the pool, so a slow transfer does not block
                    // further `accept` calls.
                    pool.execute { handle(client) }
                } catch (t: Throwable) {
                    // An exception after `stop` ends the loop; any other accept error is ignored
                    // and the loop retries.
                    if (!running.get()) break
                }
            }
        }.apply { isDaemon = true; name = "" }.start()
        return p
    }

    fun stop() {
        running.set(false)
        try { server?.close() } catch (_: Throwable) {}
        server = null
    }

    /* ---------------------------------------------------------------- 服务端 */

    private fun handle(sock: Socket) {
        try {
            // A client that stops sending makes reads throw after 20 s; the `finally` block then
            // closes the socket.
            sock.soTimeout = 20000
            val inp = BufferedInputStream(sock.getInputStream())
            // Read until end of headers (CRLFCRLF).
            val head = StringBuilder()
            var window = 0
            var done = false
            // Reading stops at 8192 characters even if no blank line was seen; the request line is
            // then parsed from what was read.
            while (!done && head.length < 8192) {
                val c = inp.read()
                if (c < 0) return
                head.append(c.toChar())
                // The last four bytes read are kept in a 32-bit int, since `shl 8` pushes older
                // bytes out. After "\r\n\r\n" it equals 0x0D0A0D0A; two bare LFs show up as 0x0A0A
                // in the low 16 bits.
                window = (window shl 8) or c
                if (window == 0x0D0A0D0A || (window and 0xFFFF) == 0x0A0A) done = true   // CRLFCRLF or LFLF
            }
            val lines = head.lineSequence().toList()
            val first = (lines.firstOrNull() ?: "").split(' ')
            if (first.size < 2) return
            val method = first[0].uppercase(Locale.ROOT)
            // Without the pairing key the path matches no route below.
            val path = if (first[1].startsWith("/$key/")) first[1].substring(key.length + 1) else ""
            val headers = HashMap<String, String>()
            for (ln in lines.drop(1)) {
                val i = ln.indexOf(':')
                // Header names are lowercased and trimmed; lines without a colon, or starting with
                // one, are skipped.
                if (i > 0) headers[ln.substring(0, i).trim().lowercase(Locale.ROOT)] = ln.substring(i + 1).trim()
            }
            val out = BufferedOutputStream(sock.getOutputStream())
            when {
                method == "GET" && path.startsWith("/list") -> {
                    val body = listJson().toByteArray(Charsets.UTF_8)
                    respond(out, "200 OK", "application/json; charset=utf-8", body)
                }
                method == "GET" && path.startsWith("/file") -> {
                    sendFile(out, path)
                }
                else -> {
                    val body = "".toByteArray(Charsets.UTF_8)
                    respond(out, "404 Not Found", "text/plain; charset=utf-8", body)
                }
            }
        } catch (t: Throwable) {
            Logger.log("LanTransfer.handle", t)
        } finally {
            try { sock.close() } catch (_: Throwable) {}
        }
    }

    private fun respond(out: BufferedOutputStream, status: String, ctype: String, body: ByteArray) {
        val resp = ("HTTP/1.1 $status\r\nContent-Type: $ctype\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray(Charsets.UTF_8)
        // `Connection: close` together with an exact `Content-Length` lets the client read one
        // response; the socket is closed in `handle` afterwards.
        out.write(resp); out.write(body); out.flush()
    }

    /** Stream a backup file as attachment (relative path given in the query string). */
    private fun sendFile(out: BufferedOutputStream, path: String) {
        val s = ""
        // Takes the first `p=` parameter from the query and URL-decodes it, so "pkg%2Fname"
        // becomes "pkg/name", relative to the AppBackup folder.
        val rel = path.substringAfter('?', "").split('&').firstOrNull { it.startsWith("p=") }
            ?.let { URLDecoder.decode(it.removePrefix("p="), "UTF-8") } ?: ""
        // An empty path, or one containing "..", gets an empty 404 before any shell command runs.
        if (rel.isEmpty() || rel.contains("..")) {
            val notFound = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8); out.write(notFound); out.flush(); return
        }
        val home = BackupManager.backupHome()
        val target = File(File(home, "AppBackup"), rel)
        // The file is read through `su` because the backup tree may not be readable by the app
        // itself; a failure to start the process answers 404.
        val proc = try { ProcessBuilder("su", "-c", "cat " + Root.esc(target.absolutePath)).start() } catch (t: Throwable) { Logger.log("LanTransfer.sendFile", t); null }
        if (proc == null) {
            val notFound = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray(Charsets.UTF_8); out.write(notFound); out.flush(); return
        }
        // The size comes from a separate root `stat`; if it is unknown or 0, `Content-Length` is
        // omitted and the body ends when the socket closes.
        val size = Root.su("stat -c%s ${Root.esc(target.absolutePath)} 2>/dev/null").firstOrNull()?.trim()?.toLongOrNull() ?: -1L
        val headers = "HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n" +
            "Content-Disposition: attachment; filename=\"${rel.substringAfterLast('/').ifEmpty { "" }}\"\r\n" +
            (if (size > 0) "Content-Length: $size\r\n" else s) + "Connection: close\r\n\r\n"
        out.write(headers.toByteArray(Charsets.UTF_8))
        val buf = ByteArray(128 * 1024)
        proc.inputStream.use { inp ->
            while (true) {
                val n = inp.read(buf); if (n < 0) break
                // Flushing every chunk of up to 128 KiB forwards data as soon as `cat` produces
                // it.
                out.write(buf, 0, n); out.flush()
            }
        }
        // Waits for `cat` to exit so the process is reaped before the socket closes.
        try { proc.waitFor() } catch (_: Throwable) {}
    }

    /**
     * Builds the `/list` JSON: one item per package folder with its app name, version and backups
     * grouped by the number before the first '-' in each file name.
     */
    private fun listJson(): String {
        val home = BackupManager.backupHome()
        // The shell prints one "dir|file|size" line per regular file directly inside each
        // AppBackup subfolder, and nothing if AppBackup is missing.
        val cmd =
            "H=" +
            "${Root.esc(home)}/AppBackup; [ -d \"\$H\" ] || exit 0; cd \"\$H\" || exit 0; " +
            "for d in */; do d=\${d%/}; for f in \"\$d\"/*; do " +
            "[ -f \"\$f\" ] && echo \"\$d|\${f##*/}|\$(stat -c%s \"\$f\" 2>/dev/null)\"; done; done"
        val lines = Root.su(cmd)
        val groups = linkedMapOf<String, MutableList<Triple<String, String, Long>>>()
        for (ln in lines) {
            val p = ln.split('|')
            // Lines with fewer than three fields are skipped, and a missing or unparsable size
            // becomes 0.
            if (p.size < 3) continue
            val pkg = p[0]; val fname = p[1]; val size = p[2].trim().toLongOrNull() ?: 0L
            groups.getOrPut(pkg) { mutableListOf() }.add(Triple(pkg, fname, size))
        }
        val sdf = SimpleDateFormat("", Locale.getDefault())
        val items = JSONArray()
        for ((pkg, files) in groups) {
            val infoRaw = Root.su("" + Root.esc("$home/AppBackup/$pkg/AppBackup.Info") + " 2>/dev/null").joinToString("")
            var appName = pkg; var versionName = ""
            // Reads the name and version from the folder's AppBackup.Info JSON; if it fails to
            // parse, or the name is empty, the package name is used.
            try { val j = JSONObject(infoRaw); appName = j.optString("name", pkg).ifEmpty { pkg }; versionName = j.optString("versionName", "") } catch (_: Throwable) {}
            val byCp = linkedMapOf<String, MutableList<Triple<String, Long, String>>>()
            for ((_, fname, size) in files) {
                if (fname == "AppBackup.Info") continue
                // For "12345-data.tar", a=5 and b=10, giving cp "12345" and type "data". Names
                // where the first '.' comes before the first '-', or either is missing, are
                // skipped.
                val a = fname.indexOf('-'); val b = fname.indexOf('.')
                if (a < 0 || b < 0 || b <= a) continue
                val cp = fname.substring(0, a); val type = fname.substring(a + 1, b)
                byCp.getOrPut(cp) { mutableListOf() }.add(Triple(type, size, fname))
            }
            val backups = JSONArray()
            for ((cp, types) in byCp) {
                // The cp value is treated as epoch milliseconds; if it is not a number, the raw cp
                // is used as the time.
                val time = try { sdf.format(Date(cp.toLong())) } catch (_: Throwable) { cp }
                val fs = JSONArray()
                for ((t, sz, n) in types) fs.put(JSONObject().put("type", t).put("size", sz).put("name", n))
                backups.put(JSONObject().put("", cp).put("time", time).put("files", fs))
            }
            // Packages without any well-formed backup file are left out of the listing.
            if (backups.length() > 0) items.put(JSONObject().put("pkg", pkg).put("appName", appName).put("versionName", versionName).put("backups", backups))
        }
        return JSONObject().put("items", items).toString()
    }

    /* ---------------------------------------------------------------- 客户端 */

    data class RemoteFile(val pkg: String, val cpId: String, val type: String, val size: Long, val name: String)
    data class RemoteBackup(val cpId: String, val time: String, val files: List<RemoteFile>)
    data class RemoteGroup(val pkg: String, val appName: String, val versionName: String, val backups: List<RemoteBackup>)

    fun normalizeBase(input: String): String {
        var u = input.trim()
        if (u.isEmpty()) return ""
        if (!u.startsWith("http://") && !u.startsWith("https://")) u = "http://$u"
        return u.trimEnd('/')
    }

    fun fetchList(base: String): List<RemoteGroup> {
        val conn = (URL("$base/list").openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 20000; requestMethod = "GET"
        }
        try {
            val txt = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val j = JSONObject(txt); val items = j.optJSONArray("items") ?: JSONArray()
            val list = mutableListOf<RemoteGroup>()
            for (i in 0 until items.length()) {
                val o = items.getJSONObject(i)
                val pkg = o.optString("pkg")
                // Names from the remote listing are checked here because they later become path
                // segments in `saveToBackup`.
                if (!isPlainName(pkg)) continue
                val appName = o.optString("appName", pkg); val versionName = o.optString("versionName", "")
                val bs = o.optJSONArray("backups") ?: continue
                val backups = mutableListOf<RemoteBackup>()
                for (k in 0 until bs.length()) {
                    val b = bs.getJSONObject(k)
                    val cp = b.optString(""); val time = b.optString("time", cp)
                    val fs = b.optJSONArray("files") ?: continue
                    val files = mutableListOf<RemoteFile>()
                    for (x in 0 until fs.length()) {
                        val f = fs.getJSONObject(x); val t = f.optString("type"); val sz = f.optLong("size")
                        // Without a `name` field the file name defaults to "cp-type", which must
                        // still pass `isPlainName`.
                        val name = f.optString("name", "$cp-$t")
                        if (isPlainName(name)) files.add(RemoteFile(pkg, cp, t, sz, name))
                    }
                    if (files.isNotEmpty()) backups.add(RemoteBackup(cp, time, files))
                }
                if (backups.isNotEmpty()) list.add(RemoteGroup(pkg, appName, versionName, backups))
            }
            // Groups are ordered by their highest numeric cpId, newest first; a cpId that is not a
            // number counts as 0.
            list.sortByDescending { g -> g.backups.maxOfOrNull { it.cpId.toLongOrNull() ?: 0L } ?: 0L }
            return list
        } finally {
            conn.disconnect()
        }
    }

    /** Stream one backup file to destination; returns bytes written. */
    fun download(base: String, f: RemoteFile, dest: File, onProgress: (Long) -> Unit, shouldCancel: (() -> Boolean)? = null): Long {
        // Encoding "pkg/name" as one value turns the slash into %2F; `sendFile` decodes it back
        // into a relative path.
        val enc = URLEncoder.encode("${f.pkg}/${f.name}", "UTF-8")
        val conn = (URL("$base/file?p=$enc").openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 30000; requestMethod = "GET"
        }
        try {
            dest.parentFile?.mkdirs()
            var n = 0L
            conn.inputStream.use { inp ->
                FileOutputStream(dest).use { out ->
                    val buf = ByteArray(128 * 1024)
                    while (true) {
                        // Cancel is checked before each read. On cancel, the loop exits and
                        // returns the bytes written so far, leaving a partial `dest`.
                        if (shouldCancel?.invoke() == true) break
                        val r = inp.read(buf)
                        if (r < 0) break
                        out.write(buf, 0, r); n += r
                        // `onProgress` receives the running total, not the size of the chunk.
                        onProgress(n)
                    }
                }
            }
            return n
        } finally {
            conn.disconnect()
        }
    }

    /** Place a downloaded temp file into the backup dir via the root shell and set perms; falls back to a direct copy. */
    fun saveToBackup(tmp: File, pkg: String, name: String): Boolean {
        // Rejects names that could escape the package folder before either copy path is used.
        if (!isPlainName(pkg) || !isPlainName(name)) return false
        val dir = "${BackupManager.backupHome()}/AppBackup/$pkg"
        val dest = "$dir/$name"
        // Creates the folder, copies the file and sets mode 644 as root; the empty lambda ignores
        // output, and only the Boolean result decides success.
        if (Root.suLines(listOf("mkdir -p " + Root.esc(dir), "cp -f " + Root.esc(tmp.absolutePath) + " " + Root.esc(dest), "chmod 644 ${Root.esc(dest)}")) {}) return true
        // fallback: direct java copy
        return try { val d = File(dir); d.mkdirs(); tmp.copyTo(File(d, name), overwrite = true); true } catch (t: Throwable) { Logger.log("LanTransfer.save", t); false }
    }

    /** A single path segment: non-empty, no separator, not "." or "..". */
    private fun isPlainName(s: String): Boolean =
        s.isNotEmpty() && s != "." && s != ".." && !s.contains('/') && !s.contains('\\') && !s.contains('\u0000')

    /**
     * Picks the unit branch by 1024 thresholds; 1536 bytes falls into the third branch, which
     * formats 1.5.
     */
    fun humanSize(b: Long) = when {
        b >= 1024L * 1024 * 1024 -> "".format(b / 1024.0 / 1024 / 1024)
        b >= 1024L * 1024 -> "".format(b / 1024.0 / 1024)
        b >= 1024 -> "".format(b / 1024.0)
        else -> "$b" + ""
    }
}
