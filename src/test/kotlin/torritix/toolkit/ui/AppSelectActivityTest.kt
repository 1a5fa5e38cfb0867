/*
 * Drives AppSelectActivity in its "new" and "manage" modes, together with the batch
 * AppBackupRestoreActivity it starts, against real packages and a fresh backup home. All package
 * names share one nanosecond tag, so a search for the tag isolates them from other installed apps;
 * tearDown uninstalls them and removes the home. start() opens the screen and waits for the
 * headline that reports the loaded rows. row() lays out the list so a holder exists at a position,
 * and boxes() returns a row's apk, user and data boxes in that order.
 */
package torritix.toolkit.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowDialog
import backup.AppInfoLoader
import backup.BackupRecord
import backup.Status
import core.AppContext
import setup.SetupActivity
import torritix.toolkit.AppEntry
import torritix.toolkit.BackupManager
import torritix.toolkit.TestHost
import torritix.toolkit.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppSelectActivityTest {
    private val tag = "s" + System.nanoTime() % 1000000
    private val pkgA = "com.ctest.a$tag"
    private val pkgB = "com.ctest.b$tag"
    private val pkgC = "com.ctest.c$tag"
    private lateinit var home: String

    /**
     * The uninstalls are joined by ";", so a package a test never installed does not stop the
     * rest. Every test sets home, which lateinit needs here.
     */
    @After fun tearDown() { TestHost.sh("pm uninstall $pkgA; pm uninstall $pkgB; pm uninstall $pkgC; rm -rf '$home'") }

    private fun start(mode: String): AppSelectActivity {
        val a = Robolectric.buildActivity(AppSelectActivity::class.java,
            Intent().putExtra("mode", mode).putExtra("userId", 0)).setup().get()
        // The headline only gains the 个应用 count once the background load has filled the rows.
        TestHost.waitUntil("rows loaded") { a.findViewById<TextView>(R.id.headLine1).text.contains("个应用") }
        return a
    }

    /**
     * Measures and lays out with a tall bound so the RecyclerView binds a holder for row i; the !!
     * fails if that row was not laid out.
     */
    private fun row(rv: RecyclerView, i: Int) = rv.run { measure(0, 0); layout(0, 0, 1000, 20000) }
        .let { rv.findViewHolderForAdapterPosition(i)!!.itemView }

    private fun boxes(v: android.view.View) = listOf(R.id.cApk, R.id.cUser, R.id.cData).map { v.findViewById<CheckBox>(it) }

    @Test
    fun newModeListsPackagesWithPartsSearchAndBackup() {
        listOf(pkgA, pkgB, pkgC).forEach { Device.install(it) }
        Device.start()
        home = TestHost.newHome()
        val a = start("new")
        val rv = a.findViewById<RecyclerView>(R.id.list)
        val menu = RoboMenu(a)
        a.onCreateOptionsMenu(menu)
        val search = menu.getItem(0).actionView as SearchView
        // All three packages carry the tag. A search for a$tag then matches pkgA only, since b$tag
        // and c$tag do not contain it.
        search.setQuery(tag, false)
        assertEquals(3, rv.adapter!!.itemCount)
        search.setQuery("a$tag", false)
        assertEquals(1, rv.adapter!!.itemCount)
        val v = row(rv, 0)
        // A package without backups shows 0个备份 before its name.
        assertEquals("0个备份 $pkgA", v.findViewById<TextView>(R.id.info).text.toString())
        assertTrue(boxes(v).all { it.isEnabled && it.isChecked })
        // Unticking the user box of one row leaves the column's mUser box unticked as well.
        boxes(v)[1].performClick()
        assertFalse(a.findViewById<CheckBox>(R.id.mUser).isChecked)
        v.performClick()
        // The details start is awaited rather than read at once, because it may follow background
        // work.
        TestHost.waitUntil("details") { shadowOf(a).peekNextStartedActivity() != null }
        val info = shadowOf(a).nextStartedActivity
        assertEquals("torritix.toolkit.ui.AppInfoActivity", info.component!!.className)
        assertEquals(pkgA, info.getStringExtra("pkg"))
        search.setQuery("c$tag", false)
        // pkgC ends with nothing ticked, pkgA with apk and data, and pkgB with all three. That
        // gives 2 apps and apk:2 user:1 data:2 below.
        boxes(row(rv, 0)).forEach { it.performClick() }

        // The batch screen ticks only the chosen packages and parts; its backup is listed by manage mode.
        search.setQuery("", false)
        a.findViewById<Button>(R.id.btnBackup).performClick()
        // Robolectric only records the started Intent, so the batch screen is built from it by
        // hand.
        val batch = Robolectric.buildActivity(AppBackupRestoreActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        Device.settle()
        assertEquals(batch.getString(R.string.app_count, 2), batch.findViewById<TextView>(R.id.count).text.toString())
        assertEquals(batch.getString(R.string.selected, "apk:2 user:1 data:2"), batch.findViewById<TextView>(R.id.summary).text.toString())
        batch.findViewById<Button>(R.id.ok).performClick()
        Device.settle()
        val m = start("manage")
        assertEquals("2个应用有备份", m.findViewById<TextView>(R.id.headLine1).text.toString())
        val mrv = m.findViewById<RecyclerView>(R.id.list)
        // In manage mode a row's boxes are enabled only for the parts its latest checkpoint holds.
        // true, false, true matches pkgA, which was backed up without user.
        assertEquals(listOf(true, false, true), boxes(row(mrv, 0)).map { it.isEnabled })

        // Restore of the ticked package through the batch screen brings back its user data only.
        boxes(row(mrv, 0)).filter { it.isEnabled }.forEach { it.performClick() }
        listOf(pkgA, pkgB).forEach { Device.write("/data/user/0/$it/files/state", "changed") }
        m.findViewById<Button>(R.id.btnRestore).performClick()
        val restore = Robolectric.buildActivity(AppBackupRestoreActivity::class.java, shadowOf(m).nextStartedActivity).setup().get()
        Device.settle()
        restore.findViewById<Button>(R.id.ok).performClick()
        Device.settle()
        assertEquals(listOf("changed", "first"), listOf(pkgA, pkgB).map { Device.read("/data/user/0/$it/files/state") })
    }

    @Test
    fun manageModeDeletesTickedPartsOfLatestCheckpoint() {
        home = TestHost.newHome()
        // This test installs nothing. The root link comes through the binder that
        // SetupActivity.onBind returns, and connectRoot is expected to give null.
        assertNull(AppContext.connectRoot(SetupActivity().onBind(Intent())))
        val dir = "$home/AppBackup/$pkgA"
        // Checkpoint ids are the millisecond prefix before the dash. The later one also has
        // apk_obb and user_de archives.
        val old = listOf("apk", "user", "data").map { "1700000000000-$it.tar" }
        val latest = listOf("apk", "apk_obb", "user", "user_de", "data").map { "1700000001000-$it.tar" }
        File(dir).mkdirs()
        (old + latest).forEach { File(dir, it).writeText("x") }
        File(dir, "AppBackup.Info").writeText("{\"name\":\"乙\",\"versionName\":\"2.0\",\"versionCode\":7}")
        val a = start("manage")
        assertEquals("1个应用有备份", a.findViewById<TextView>(R.id.headLine1).text.toString())
        val rv = a.findViewById<RecyclerView>(R.id.list)
        val v = row(rv, 0)
        assertEquals("乙 2.0(7)", v.findViewById<TextView>(R.id.name).text.toString())
        // Two checkpoints for the package give 2个备份.
        assertEquals("2个备份 $pkgA", v.findViewById<TextView>(R.id.info).text.toString())
        // Unticking data leaves apk and user to delete from the latest checkpoint. The listing
        // below shows that apk_obb and user_de go with them.
        boxes(v)[2].performClick()

        a.findViewById<Button>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete runs off the main thread. The reload after it disables the apk box, since the
        // latest checkpoint no longer has an apk part.
        TestHost.waitUntil("parts deleted") { !File(dir, latest[0]).exists() }
        TestHost.waitUntil("reloaded") { row(rv, 0).findViewById<CheckBox>(R.id.cApk).isEnabled.not() }
        // What remains is the old checkpoint, the latest data archive, the info file and a
        // .BackupInfo file present by now.
        assertEquals((old + latest[4] + "AppBackup.Info" + ".BackupInfo").sorted(), File(dir).list()!!.sorted())

        a.findViewById<Button>(R.id.btnRestore).performClick()
        val i = shadowOf(a).nextStartedActivity
        assertFalse(i.getBooleanExtra("isBackup", true))
        assertArrayEquals(arrayOf("data"), i.getStringArrayExtra("modes"))
        // Restore hands the batch screen only the part still ticked and the id of the latest
        // checkpoint.
        assertArrayEquals(arrayOf("1700000001000"), i.getStringArrayExtra("cpIds"))

        // A package AppInfoLoader has not listed opens its details with its backups.
        row(rv, 0).performClick()
        TestHost.waitUntil("details") { shadowOf(a).peekNextStartedActivity() != null }
        val info = Robolectric.buildActivity(AppInfoActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        // The details list shows both checkpoints of the package.
        assertEquals(2, info.findViewById<ListView>(R.id.list).count)
    }

    @Test
    fun reloadChangesRowsOnlyAtTheNotify() {
        home = TestHost.newHome()
        File("$home/AppBackup/$pkgA").mkdirs()
        File("$home/AppBackup/$pkgA/1700000000000-apk.tar").writeText("x")
        val a = start("manage")
        val rv = a.findViewById<RecyclerView>(R.id.list)
        val main = shadowOf(Looper.getMainLooper())
        // Sleeps in 50 ms steps while the main looper has nothing queued, and stops sleeping once
        // something is posted; it waits up to about 15 s in all.
        fun posted() = repeat(300) { if (main.isIdle) Thread.sleep(50) }
        a.findViewById<Button>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        main.idle()
        posted(); main.idle()  // the delete is done and the reload's worker starts
        posted()  // the worker has posted its rows
        // The worker's rows are posted but not yet run, so the adapter still shows the deleted
        // package. Only after idle() does the notify drop the count to 0.
        assertEquals(1, rv.adapter!!.itemCount)
        main.idle()
        assertEquals(0, rv.adapter!!.itemCount)
    }

    @Test
    fun checkpointThatCAddsOrDeletesFollowsAIndex() {
        Device.install(pkgA)
        Device.start()
        // pkgB is installed after Device.start, so its first backup comes after AppInfoLoader has
        // run.
        Device.install(pkgB)
        home = TestHost.newHome()
        val state = "/data/user/0/$pkgA/files/state"
        // Opens the batch screen from an Intent, lets it settle, presses OK and settles again.
        fun batch(i: Intent) = Robolectric.buildActivity(AppBackupRestoreActivity::class.java, i).setup().get()
            .run { Device.settle(); findViewById<Button>(R.id.ok).performClick(); Device.settle() }
        // One mode string per package, its parts separated by spaces.
        batch(Intent().putExtra("pkgs", arrayOf(pkgA)).putExtra("modes", arrayOf("apk user")))
        // The first checkpoint's id is the prefix of its user archive before the dash.
        val first = File("$home/AppBackup/$pkgA").list()!!.single { it.contains("-user.tar") }.substringBefore('-')
        Device.write(state, "C2")
        // A second checkpoint for both packages holds only user data, with pkgA's state at C2.
        assertTrue(BackupManager.backupApps(0, listOf(AppEntry(pkgA), AppEntry(pkgB)), "user") {})
        // A package's first checkpoint, made after AppInfoLoader has run, reaches its record too.
        assertEquals(1, (AppInfoLoader.entries[pkgB] as BackupRecord).backups?.length())
        Device.write(state, "changed")

        // Restore of its new checkpoint through the batch screen brings back that checkpoint.
        val m = start("manage")
        m.findViewById<Button>(R.id.btnRestore).performClick()
        batch(shadowOf(m).nextStartedActivity)
        // The batch restores the newest checkpoint, so the state returns to C2 rather than to the
        // first backup's content.
        assertEquals("C2", Device.read(state))

        m.findViewById<Button>(R.id.btnDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val record = AppInfoLoader.entries[pkgA] as BackupRecord
        TestHost.waitUntil("the delete reaches the loader's record") { record.backups.length() == 1 }
        // The newest checkpoint was deleted, so the one left in the record is the first.
        assertEquals(first, record.backups.getJSONObject(0).optString("backupTime"))
        // A delete of one part of the latest checkpoint leaves the batch screen offering only the rest.
        BackupManager.deleteBackupParts(pkgA, first, setOf("user"))
        // Of the remaining checkpoint only apk is left. user was just deleted, and data was never
        // backed up.
        assertEquals(mapOf("apk" to Status.STATUS_FOUND, "user" to Status.STATUS_MISSING, "data" to Status.STATUS_MISSING), record.foundTypes)
    }
}
