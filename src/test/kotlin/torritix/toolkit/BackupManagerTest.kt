/*
 * Exercises BackupManager through a real shell. Each test lays the environment, makes a new empty
 * backup home and installs a package whose name ends in a nanosecond-based number; tearDown
 * uninstalls it and deletes the home. The tests cover app backup and listing with notes and sizes,
 * restore and its failure lines, user and package listing, per-app operations and launch, and
 * file-level backup, restore, directory listing and icons. backup() is the shared first step and
 * returns the one checkpoint id it made.
 */
package torritix.toolkit

import android.graphics.drawable.ColorDrawable
import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class BackupManagerTest {
    /**
     * The number keeps this test's package name apart from packages made by other runs.
     */
    private val pkg = "com.ctest.bm" + System.nanoTime() % 1000000
    private lateinit var home: String

    @Before fun setUp() { TestHost.layEnv(); home = TestHost.newHome(); TestHost.install(pkg) }

    @After fun tearDown() { TestHost.sh("pm uninstall $pkg; rm -rf '$home'") }

    /**
     * Backs up all three parts of the test package for user 0 and returns the checkpoint id. The
     * single() calls fail unless the package appears once, with exactly one checkpoint.
     */
    private fun backup(): String {
        // SettingsFragment stores the level as text in the same file.
        storage.PathProvider.prefs.edit().putString("compress_level", "7").commit()
        val e = AppEntry(pkg, label = "甲", versionName = "1.2", versionCode = 5)
        // The trailing lambda receives progress lines; they are ignored here.
        assertTrue(BackupManager.backupApps(0, listOf(e), "apk; user; data") {})
        return BackupManager.listBackups().single { it.pkg == pkg }.cpIds.single()
    }

    @Test
    fun backupThenListSizesAndNotes() {
        val cp = backup()
        // single() also proves that the fresh home holds only this package's backup.
        var b = BackupManager.listBackups().single()
        assertEquals(setOf("apk", "user", "data"), b.cpParts[cp])
        assertEquals(listOf("甲", "1.2", 5), listOf(b.name, b.versionName, b.versionCode))
        // Every part of the checkpoint must report a size above zero.
        assertTrue(BackupManager.backupPartSizes(pkg, cp).values.all { it > 0 })

        BackupManager.setBackupNote(pkg, "笔记")
        BackupManager.setBackupCpNote(pkg, cp, "第一次")
        b = BackupManager.listBackups().single()
        assertEquals(listOf("笔记", "第一次", "1.2"), listOf(b.note, b.cpNote(cp), b.versionName))

        // Deleting the only checkpoint removes the package's whole directory, not just its
        // archives.
        BackupManager.deleteBackup(pkg, cp)
        assertFalse(File("$home/AppBackup/$pkg").exists())
    }

    @Test
    fun restoreBringsFilesBackAndFailuresAreReported() {
        val cp = backup()
        // Removes the files that install created, so the text read back below can only come from
        // the restore.
        TestHost.sh("rm -rf /data/user/0/$pkg/files /sdcard/Android/data/$pkg")
        val lines = ArrayList<String>()
        assertTrue(BackupManager.restoreApps(0, listOf(AppEntry(pkg) to cp), "apk; user; data") { lines.add(it) })
        assertEquals("save\n", File("/data/user/0/$pkg/files/s.txt").readText())
        assertEquals("res\n", File("/sdcard/Android/data/$pkg/r.bin").readText())

        lines.clear()
        // Checkpoint "1" was never made, so the restore returns false and reports the failure as a
        // line starting with !!.
        assertFalse(BackupManager.restoreApps(0, listOf(AppEntry(pkg) to "1"), "user") { lines.add(it) })
        assertTrue(lines.any { it.startsWith("!!") })
        // A failed backup writes no AppBackup.Info.
        assertFalse(BackupManager.backupApps(0, listOf(AppEntry("com.ctest.absent")), "apk") {})
        assertFalse(File("$home/AppBackup/com.ctest.absent/AppBackup.Info").exists())
    }

    @Test
    fun appOpsLaunchUsersAndPackages() {
        assertTrue(BackupManager.listUsers().contains(0 to "Owner"))
        assertTrue(pkg in BackupManager.listPackages(0, false).first)
        // A .system marker in the package's app directory moves it out of the first list into the
        // second (system) list. With the second argument true, it is still in the first list.
        TestHost.sh("touch /data/app/$pkg/.system")
        var (all, sys, disabled) = BackupManager.listPackages(0, false)
        assertTrue(pkg !in all && pkg in sys && pkg !in disabled)
        assertTrue(pkg in BackupManager.listPackages(0, true).first)

        // freeze ends its output with the exit code. The frozen package shows up in the third
        // list, and launching it makes monkey abort until it is thawed.
        assertTrue(BackupManager.appOp("freeze", 0, pkg).endsWith("exit=0"))
        assertTrue(pkg in BackupManager.listPackages(0, true).third)
        assertTrue(BackupManager.launch(pkg).contains("monkey aborted"))
        BackupManager.appOp("thaw", 0, pkg)
        // After thaw, monkey reports one injected event, so the launch went through.
        assertTrue(BackupManager.launch(pkg).startsWith("Events injected: 1"))
        assertTrue(BackupManager.appOp("stop", 0, pkg).endsWith("exit=0"))
        // clear removes the package's user data directory.
        BackupManager.appOp("clear", 0, pkg)
        assertFalse(File("/data/user/0/$pkg/files").exists())
        TestHost.sh("rm /data/app/$pkg/.system")
        BackupManager.appOp("uninstall", 0, pkg)
        assertFalse(File("/data/app/$pkg").exists())
        // A name that is not an operation returns the text "unknown op".
        assertEquals("unknown op", BackupManager.appOp("bogus", 0, pkg))
    }

    @Test
    fun listDirFileBackupRestoreEnrichAndIcons() {
        val src = "$home/src"
        File("$src/d").mkdirs(); File("$src/f.txt").writeText("x")
        val items = BackupManager.listDir(src)
        // Items come back as FsItem(path, name, isDirectory), here with the directory before the
        // file.
        assertEquals(listOf(BackupManager.FsItem("$src/d", "d", true), BackupManager.FsItem("$src/f.txt", "f.txt", false)), items)

        assertTrue(BackupManager.backupFiles(listOf(src)) {})
        // backupFiles writes one archive per source folder into FileBackup, named after the folder
        // with .tar.zst.
        val archive = File("$home/FileBackup").listFiles()!!.single()
        assertEquals("src.tar.zst", archive.name)
        // The restore unpacks under the target and keeps the folder name, so f.txt lands in
        // out/src.
        assertTrue(BackupManager.restoreFile(archive.path, "$home/out") {})
        assertEquals("x", File("$home/out/src/f.txt").readText())
        // An archive that does not exist makes restoreFile return false.
        assertFalse(BackupManager.restoreFile("$home/none.tar", "$home/out") {})

        val ctx = RuntimeEnvironment.getApplication()
        BackupManager.saveIconCache(ctx, pkg, ColorDrawable(0xFF00FF00.toInt()))
        assertNotNull(BackupManager.loadIconCache(ctx, pkg))
        val me = AppEntry(ctx.packageName)
        BackupManager.enrichUser0(ctx, listOf(me))
        // enrichUser0 fills label, versionName and versionCode in place from the installed
        // package; versionCode is a Long, hence 106L.
        assertEquals(listOf("备份工具箱", "1.0.6_106", 106L), listOf(me.label, me.versionName, me.versionCode))
        // The icon of a backed-up apk: base.apk at the root of the checkpoint's apk archive.
        TestHost.sh("mkdir -p $home/AppBackup/$pkg && cp target/resources.ap_ $home/base.apk && tar -cf $home/AppBackup/$pkg/9-apk.tar -C $home base.apk")
        // Only checkpoint 9 has an apk archive, so asking for checkpoint 8 gives null.
        assertNotNull(BackupManager.iconFromBackup(ctx, pkg, "9"))
        assertEquals(null, BackupManager.iconFromBackup(ctx, pkg, "8"))
    }
}
