/*
 * Runs TransferActivity's LAN sender and receiver, its FTP server and LanTransfer's restart
 * against real sockets on the loopback. Every activity comes from open(), which records its
 * controller so close() can pause, stop and destroy each one, and so a timeout can print the texts
 * of all screens. views, all, click and textLike find widgets by walking the decor view and
 * matching their text. waitFor idles the main looper every 20 ms, for up to 20 s, until its getter
 * returns non-null.
 */
package torritix.toolkit.ui

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.random.Random
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import torritix.toolkit.LanTransfer
import torritix.toolkit.Prefs

@RunWith(RobolectricTestRunner::class)
class TransferActivityTest {
    @get:Rule val tmp = TemporaryFolder()
    private val screens = ArrayList<ActivityController<TransferActivity>>()

    @After fun close() { screens.forEach { it.pause().stop().destroy() } }

    private fun open() = Robolectric.buildActivity(TransferActivity::class.java).setup().also { screens.add(it) }.get()

    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private inline fun <reified T : View> TransferActivity.all() = views(window.decorView).filterIsInstance<T>()
    /**
     * nth picks among several views with the same text, such as the second start button in the FTP
     * test.
     */
    private fun TransferActivity.click(text: String, nth: Int = 0) = all<TextView>().filter { it.text == text }[nth].performClick()
    /**
     * Regex.matches needs the whole text to match, so patterns must cover the full string.
     */
    private fun TransferActivity.textLike(re: String) = all<TextView>().map { it.text.toString() }.firstOrNull { Regex(re).matches(it) }

    private fun <T> waitFor(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what: " + screens.map { c -> c.get().all<TextView>().map { it.text } })
    }

    /** In the parts dialog (all ticked), untick the item at [untick] and accept. */
    private fun chooseParts(untick: Int) = (ShadowDialog.getLatestDialog() as AlertDialog).run {
        // Idling first gives the dialog's list its child views. performItemClick then toggles the
        // item, which must start ticked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(listView.isItemChecked(untick))
        listView.performItemClick(listView.getChildAt(untick), untick, untick.toLong())
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    @Test fun sendStartsServiceShowsAddressAndStops() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val act = open()
        act.click("启动服务")
        // The shown address has the form ip:port/key. The ip must be LanTransfer's local address,
        // and the port must accept a connection.
        val addr = waitFor("address") { act.textLike("""[\d.]+:\d+/\w+""") }
        assertEquals(LanTransfer.localIp(), addr.substringBefore(':'))
        val port = addr.substringAfter(':').substringBefore('/').toInt()
        Socket("127.0.0.1", port).close()
        val service = TransferService::class.java.name
        // Robolectric records service starts instead of running them, so the service is built from
        // that Intent and started by hand to check that it goes to the foreground.
        val start = generateSequence { app.nextStartedService }.first { it.component?.className == service }
        val svc = Robolectric.buildService(TransferService::class.java, start).create().startCommand(0, 1).get()
        assertTrue(shadowOf(svc).lastForegroundNotification != null)
        act.click("停止服务")
        assertEquals("服务未启动", act.textLike("服务未启动"))
        assertTrue(generateSequence { app.nextStoppedService }.any { it.component?.className == service })
        assertFalse(LanTransfer.isRunning())
        // After stop, the port refuses connections.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)
    }

    @Test fun receiverListsAndReceivesTickedBackupsAndChosenPartsThenCancels() {
        Prefs.backupHome = tmp.root.path
        // The sender and receiver share this home, so a received file overwrites its source. The
        // fixed old modification time shows which files a receive rewrote.
        val old = 1_000_000_000_000L
        // com.example.one has one three-part checkpoint in .zst and com.example.two has two parts
        // in .gz, each file holding random bytes of the given size.
        val data = mapOf("one/1700000000000-apk.tar.zst" to 300_000, "one/1700000000000-user.tar.zst" to 5_000,
            "one/1700000000000-data.tar.zst" to 70, "two/1700000001000-apk.tar.gz" to 200_000, "two/1700000001000-data.tar.gz" to 9_000)
            .mapValues { Random.nextBytes(it.value) }
        val files = data.mapValues { (rel, b) -> File(tmp.root, "AppBackup/com.example.$rel").apply { parentFile!!.mkdirs(); writeBytes(b); setLastModified(old) } }
        val sender = open()
        sender.click("启动服务")
        // The port and key of the shown address are kept, but the host is replaced by 127.0.0.1.
        val addr = "127.0.0.1:" + waitFor("address") { sender.textLike("""[\d.]+:\d+/\w+""") }.substringAfter(':')

        val recv = open()
        recv.click("接收")
        recv.click("连接并浏览对方备份")
        assertEquals("请先输入对方地址", ShadowToast.getTextOfLatestToast())
        recv.all<EditText>()[0].setText(addr.substringBefore('/'))  // without the shown key: no list
        recv.click("连接并浏览对方备份")
        waitFor("refused") { recv.textLike("连接失败.*") }
        recv.all<EditText>()[0].setText(addr)
        recv.click("连接并浏览对方备份")
        // The pattern expects 2 apps with 2 backups.
        waitFor("list") { recv.textLike("共 2 个应用、2 个备份.*") }
        recv.all<CheckBox>()[1].isChecked = true  // newest first: com.example.two, then com.example.one
        recv.click("接收选中")
        waitFor("batch") { recv.textLike("接收完成，成功 3 / 3") }
        // The first receive button belongs to com.example.two, the newest. Unticking apk leaves
        // only its data part to receive.
        recv.all<Button>().filter { it.text == "接收" }[0].performClick()
        chooseParts(0)  // untick apk: only data
        waitFor("part") { recv.textLike("接收完成，成功 1 / 1") }
        // Exactly the four received files have a new time, and each holds the bytes written
        // earlier.
        val received = files.filterValues { it.lastModified() != old }.keys
        assertEquals(setOf("one/1700000000000-apk.tar.zst", "one/1700000000000-user.tar.zst",
            "one/1700000000000-data.tar.zst", "two/1700000001000-data.tar.gz"), received)
        received.forEach { assertArrayEquals(it, data[it], files.getValue(it).readBytes()) }

        // cancel: the sender's apk becomes a pipe that only trickles, so the transfer runs until cancelled
        val apk = files.getValue("two/1700000001000-apk.tar.gz").apply { delete() }
        // mkfifo turns the apk into a named pipe. The writer feeds 1 KiB every 20 ms, at most 1000
        // KiB over about 20 s, so the transfer is still running when it is cancelled.
        assertEquals(0, ProcessBuilder("mkfifo", apk.path).start().waitFor())
        // runCatching lets the writer end quietly if a write fails once the pipe's reader is gone.
        val writer = thread(isDaemon = true) { runCatching { FileOutputStream(apk).use { o -> repeat(1000) { o.write(ByteArray(1024)); o.flush(); Thread.sleep(20) } } } }
        recv.all<Button>().filter { it.text == "接收" }[0].performClick()
        chooseParts(1)  // untick data: only apk
        waitFor("progress") { recv.textLike("接收中：apk .*") }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        waitFor("cancel") { recv.textLike("已取消接收（成功 0 / 1）") }
        writer.join(20000)
        assertFalse(writer.isAlive)
    }

    @Test fun restartLeavesOneAcceptThread() {
        // Threads with a stack frame from LanTransfer or any class whose name starts with it.
        fun serving() = Thread.getAllStackTraces().filterValues { st -> st.any { it.className.startsWith(LanTransfer::class.java.name) } }.keys
        val before = serving()
        // Ten starts without a stop must leave exactly one new serving thread. stop runs even if
        // the wait times out.
        repeat(10) { LanTransfer.start() }
        try { waitFor("one accept thread") { (serving() - before).size.takeIf { it == 1 } } } finally { LanTransfer.stop() }
    }

    @Test fun ftpServesStorageToAnyLogin() {
        val root = File("/sdcard").apply { mkdirs() }
        // A unique folder under /sdcard, which the FTP root lists by its name.
        val dir = File(root, "ftp-test-" + System.nanoTime()).apply { mkdirs() }
        val body = Random.nextBytes(70_000)
        File(dir, "a.bin").writeBytes(body)
        val act = open()
        act.click("电脑互传")
        // Opening the FTP panel adds a second start button, and index 1 picks it.
        act.click("启动服务", 1)
        val port = waitFor("ftp address") { act.textLike("ftp://.*") }.substringAfterLast(':').toInt()
        val ftp = FTPClient()
        try {
            ftp.connect("127.0.0.1", port)
            // A random user name with any password must log in.
            assertTrue(ftp.login("anyone-" + System.nanoTime(), "whatever"))
            ftp.enterLocalPassiveMode()
            ftp.setFileType(FTP.BINARY_FILE_TYPE)
            assertTrue(ftp.listNames("/").any { it.trimEnd('/').endsWith(dir.name) })
            assertTrue(ftp.changeWorkingDirectory("/" + dir.name))
            val got = ByteArrayOutputStream()
            assertTrue(ftp.retrieveFile("a.bin", got))
            assertArrayEquals(body, got.toByteArray())
            assertTrue(ftp.storeFile("up.bin", body.inputStream()))
            // The upload lands in the same folder on disk, byte for byte.
            assertArrayEquals(body, File(dir, "up.bin").readBytes())
            assertTrue(ftp.rename("up.bin", "moved.bin"))
            assertTrue(File(dir, "moved.bin").exists() && !File(dir, "up.bin").exists())
            assertTrue(ftp.deleteFile("moved.bin"))
            assertFalse(File(dir, "moved.bin").exists())
            ftp.logout()
        } finally {
            ftp.disconnect()
            dir.deleteRecursively()
        }
        act.click("停止服务", 1)
        // After the FTP service stops, its port refuses connections.
        assertTrue(runCatching { Socket("127.0.0.1", port).close() }.isFailure)
    }
}
