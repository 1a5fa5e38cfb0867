/*
 * Builds a scrollable thank-you screen entirely in code, with no layout XML. A ScrollView wraps
 * one vertical LinearLayout, and onCreate appends four things to it in order: a banner, three
 * donation cards built by card, and a closing note. Every size is written in dp and converted to
 * pixels with the screen density. onCreate passes that density into card so both use the same
 * scale.
 */
package torritix.toolkit.ui

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import torritix.toolkit.R

class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // density is pixels per dp, so on a density-3.0 screen pad(14) gives 42 px; toInt
        // truncates fractional pixels toward zero.
        val dp = resources.displayMetrics.density
        fun pad(n: Int) = (n * dp).toInt()
        // lp creates LayoutParams for children of col or the banner; top is a dp margin that
        // separates a block from the one above it.
        fun lp(w: Int, h: Int, top: Int = 0) = LinearLayout.LayoutParams(w, h).also {
            it.topMargin = pad(top)
        }

        val root = ScrollView(this)
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad(14), pad(10), pad(14), pad(24))
        }
        // The ScrollView holds exactly this one child, and every later section is added to col, so
        // the whole page scrolls as a single column.
        root.addView(col)
        setContentView(root)

        // 顶部 banner
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@SupportActivity, R.drawable.bg_support_banner)
            setPadding(pad(22), pad(26), pad(22), pad(26))
            addView(TextView(this@SupportActivity).apply {
                text = "谢谢支持"
                textSize = 26f
                setTextColor(Color.WHITE)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(TextView(this@SupportActivity).apply {
                text = "觉得有帮助的话，给作者加油打气一下吧"
                textSize = 15f
                // 0xFFF3E3DA is an opaque ARGB literal too large for Int, so Kotlin types it as
                // Long; toInt wraps it to the negative Int that setTextColor expects.
                setTextColor(0xFFF3E3DA.toInt())
            }, lp(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 6))
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        // 赞助卡：微信、支付宝、支付宝红包
        col.addView(card("微信扫码捐赠", R.drawable.donate_wechat, "保存二维码后，打开微信「扫一扫」即可捐赠", lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16), dp))
        col.addView(card("支付宝扫码捐赠", R.drawable.donate_alipay, "打开支付宝「扫一扫」即可捐赠", lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16), dp))
        // Passing chip = null drops the pill row, so this card shows only its title, image and
        // tip.
        col.addView(card("支付宝领红包", R.drawable.donate_hongbao, "打开支付宝「扫一扫」即可领红包", lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16), dp, chip = null))

        // 底部致谢
        col.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            background = ContextCompat.getDrawable(this@SupportActivity, R.drawable.bg_support_note)
            setPadding(pad(18), pad(16), pad(18), pad(16))
            addView(TextView(this@SupportActivity).apply {
                text = "数据是回忆，也是生活。\n" +
                       "愿你备份的每一步都顺利，恢复的每一项都完整。\n" +
                       "换机无忧，平安喜乐，好运常在！"
                textSize = 15f
                setTextColor(0xFF7A3B3B.toInt())
                // Adds 4 dp of extra space between the three lines, while the multiplier of 1
                // keeps the normal line height.
                setLineSpacing(pad(4).toFloat(), 1f)
            })
        }, lp(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 16))

    }

    /** 一张赞助卡：标题 + (可选胶囊)作者 + 二维码 + 提示 */
    private fun card(title: String, imgRes: Int, tip: String, lp: LinearLayout.LayoutParams, dp: Float, chip: String? = "作者 示例"): LinearLayout {
        // Repeats onCreate's dp conversion using the density passed in, because onCreate's local
        // pad is not visible here.
        fun pad(n: Int) = (n * dp).toInt()
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // CENTER_HORIZONTAL centers the wrap-content title, pill and tip, while the full-width
            // image fills the row.
            gravity = Gravity.CENTER_HORIZONTAL
            background = ContextCompat.getDrawable(this@SupportActivity, R.drawable.bg_support_card)
            setPadding(pad(16), pad(16), pad(16), pad(16))
            addView(TextView(this@SupportActivity).apply {
                text = title
                textSize = 20f
                setTextColor(0xFF8A2F2F.toInt())
                setTypeface(typeface, Typeface.BOLD)
            })
            if (chip != null) {
                addView(TextView(this@SupportActivity).apply {
                    text = chip
                    textSize = 13f
                    setTextColor(0xFF8A2F2F.toInt())
                    background = ContextCompat.getDrawable(this@SupportActivity, R.drawable.bg_support_chip)
                    setPadding(pad(14), pad(3), pad(14), pad(3))
                }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = pad(8) })
            }
            addView(ImageView(this@SupportActivity).apply {
                setImageResource(imgRes)
                // With width MATCH_PARENT and height WRAP_CONTENT, adjustViewBounds lets the image
                // height follow the drawable's aspect ratio across the card width.
                adjustViewBounds = true
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = pad(12) })
            addView(TextView(this@SupportActivity).apply {
                text = tip
                textSize = 14f
                setTextColor(0xFF777777.toInt())
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).also { it.topMargin = pad(10) })
        }
    }

}
