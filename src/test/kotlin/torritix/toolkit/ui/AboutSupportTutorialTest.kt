/*
 * Opens the about, support and tutorial screens under Robolectric and checks their text and images
 * by walking every view. The about test lays the environment first, because the screen shows the
 * environment version found in the .ver file. It also waits for the root shell that the app
 * requests in the background before opening the screen.
 */
package torritix.toolkit.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import torritix.toolkit.TestHost
import torritix.toolkit.Root
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AboutSupportTutorialTest {

    /**
     * Walks breadth-first from the window's decor view, so the list holds the decor view and every
     * descendant, each group before its children.
     */
    private fun views(a: Activity): List<View> {
        val out = ArrayList<View>()
        val q = ArrayDeque<View>(listOf(a.window.decorView))
        while (q.isNotEmpty()) {
            val v = q.removeFirst(); out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) q.add(v.getChildAt(i))
        }
        return out
    }

    /**
     * Text of every TextView, including buttons, in walk order.
     */
    private fun texts(a: Activity) = views(a).filterIsInstance<TextView>().map { it.text.toString() }

    @Test
    fun aboutShowsVersionsAndChangeLog() {
        TestHost.layEnv()
        // The expected version line is built from the file the environment leaves, so it follows
        // whatever environment is unpacked.
        val ver = File("/data/local/tmp/mxtoolkit/.ver").readText().trim()
        // The app's start asks for the root shell in the background.
        TestHost.waitUntil("root granted at start") { Root.isRoot() }
        val a = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        val t = texts(a)
        assertTrue(t.contains("v1.0.6_106（重写版）"))
        assertTrue(t.contains("ENV_VERSION = $ver"))
        val log = a.assets.open("change_log.txt").bufferedReader().readText()
        // contains on the list needs one TextView whose text is the whole change log. isNotBlank
        // keeps an empty asset from matching an empty view.
        assertTrue(log.isNotBlank() && t.contains(log))
        // single() also asserts that the about screen has exactly one ImageView.
        assertTrue(views(a).filterIsInstance<ImageView>().single().drawable != null)
    }

    @Test
    fun supportAndTutorialShowTheirContent() {
        val s = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        assertTrue(texts(s).containsAll(listOf("谢谢支持", "微信扫码捐赠", "支付宝扫码捐赠", "支付宝领红包")))
        // Exactly three ImageViews on the support screen carry a drawable.
        assertEquals(3, views(s).filterIsInstance<ImageView>().count { it.drawable != null })

        val t = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
        assertTrue(texts(t).containsAll(listOf("新手教程", "1. 授权 Root", "9. 电脑互传")))
        // The tutorial has exactly one Button, and clicking it finishes the activity.
        views(t).filterIsInstance<Button>().single().performClick()
        assertTrue(t.isFinishing)
    }
}
