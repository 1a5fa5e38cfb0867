/*
 * Checks the folder picker on a fresh backup home. The list shows ".." and then subfolders only,
 * leaving out plain.txt, and tapping entries moves the path field down and back up. The menu item
 * with id 1 opens a dialog that makes a new folder. OK refuses a relative path but saves an
 * absolute one to Prefs.backupHome and PathProvider, then finishes.
 */
package torritix.toolkit.ui

import android.content.DialogInterface
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import storage.PathProvider
import torritix.toolkit.TestHost
import torritix.toolkit.Prefs
import torritix.toolkit.R
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FolderPickerActivityTest {

    /**
     * Lays the list out tall enough for every row to get a holder, then reads each row's text.
     * Each item view must itself be a TextView.
     */
    private fun names(rv: RecyclerView): List<String> {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 4000)
        return (0 until rv.adapter!!.itemCount).map {
            (rv.findViewHolderForAdapterPosition(it)!!.itemView as TextView).text.toString()
        }
    }

    @Test
    fun browsesMakesFolderAndSetsHome() {
        val home = TestHost.newHome()
        File("$home/sub/inner").mkdirs()
        File("$home/plain.txt").writeText("x")
        val a = Robolectric.buildActivity(FolderPickerActivity::class.java).setup().get()
        val rv = a.findViewById<RecyclerView>(R.id.list)
        val path = a.findViewById<EditText>(R.id.path)
        // Listing is asynchronous; two rows means ".." and sub.
        TestHost.waitUntil("listing") { rv.adapter!!.itemCount == 2 }
        assertEquals(listOf("..", "sub"), names(rv))

        // Row 1 is sub. The path field changes at once, while the list catches up later.
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("$home/sub", path.text.toString())
        TestHost.waitUntil("sub listed") { names(rv) == listOf("..", "inner") }
        // Row 0 is "..", which leads back to home.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(home, path.text.toString())
        TestHost.waitUntil("back up") { names(rv) == listOf("..", "sub") }

        a.onOptionsItemSelected(RoboMenuItem(1))
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        findEdit(d).setText("新文件夹")
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The new folder is listed, and the directory exists on disk.
        TestHost.waitUntil("new folder listed") { names(rv) == listOf("..", "sub", "新文件夹") }
        assertTrue(File("$home/新文件夹").isDirectory)

        // A relative path leaves the home unchanged and keeps the screen open.
        path.setText("relative/dir")
        a.findViewById<Button>(R.id.btnOk).performClick()
        assertEquals(home, Prefs.backupHome)
        assertFalse(a.isFinishing)
        path.setText("$home/sub")
        a.findViewById<Button>(R.id.btnOk).performClick()
        assertEquals("$home/sub", Prefs.backupHome)
        assertEquals("$home/sub", PathProvider.getBackupHome())
        assertTrue(a.isFinishing)
        TestHost.sh("rm -rf '$home'")
    }

    /**
     * Searches the dialog's views breadth-first for the first EditText and fails the test if there
     * is none.
     */
    private fun findEdit(d: AlertDialog): EditText {
        val q = ArrayDeque<android.view.View>(listOf(d.window!!.decorView))
        while (q.isNotEmpty()) {
            val v = q.removeFirst()
            if (v is EditText) return v
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) q.add(v.getChildAt(i))
        }
        error("no EditText in dialog")
    }
}
