/*
 * Test helpers for the Kotlin classes: a shell on the host (the stand-in device), the environment
 * laid as the app's start lays it, a fresh backup home under /sdcard, packages installed through the
 * stand-in pm, and a wait that runs the main looper while background threads work.
 */
package torritix.toolkit

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object TestHost {
    fun sh(cmd: String): String {
        val p = ProcessBuilder("sh", "-c", cmd).redirectErrorStream(true).start()
        return p.inputStream.bufferedReader().readText().also { p.waitFor() }
    }

    /** The start's part: the packed environment unzipped, then root_shrc run by the root shell. */
    fun layEnv() {
        val bin = File("target/ctest-env").absolutePath
        sh("rm -rf $bin && mkdir -p $bin && unzip -qo target/assets/bin/x86_64.zip -d $bin && chmod 755 $bin/*")
        assertEquals("0", sh("PATH=$bin:\$PATH su < src/main/res/raw/root_shrc").trim())
    }

    /** A new, empty backup home, set as Prefs.backupHome and as PathProvider's home. */
    fun newHome(): String {
        val h = "/sdcard/ctest_" + System.nanoTime()
        File(h).mkdirs()
        Prefs.backupHome = h
        storage.PathProvider.backupHome = h
        return h
    }

    /** Installs a package with a file in its user data and in its external data. */
    fun install(pkg: String) {
        val apk = File.createTempFile("ctest", ".apk")
        ZipOutputStream(apk.outputStream()).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.write("<manifest package=\"$pkg\"/>".toByteArray())
        }
        assertEquals("Success", sh("pm install ${apk.path}").trim())
        apk.delete()
        sh("mkdir -p /data/user/0/$pkg/files /sdcard/Android/data/$pkg && echo save >/data/user/0/$pkg/files/s.txt" +
            " && echo res >/sdcard/Android/data/$pkg/r.bin")
    }

    fun waitUntil(what: String, cond: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(50)
        }
        fail("timed out: $what")
    }
}
