/*
 * Wraps libsu root shell calls: su returns stdout lines, suString joins them into one string, and
 * suLines streams stdout and stderr through a callback. Both executors try twice and call recreate
 * between tries. They return an empty list or false when both tries fail.
 */
package torritix.toolkit

import com.topjohnwu.superuser.CallbackList
import com.topjohnwu.superuser.Shell

/**
 * root shell 调用。
 * exec 失败时 recreate 单个 shell 后重试一次。
 */
object Root {
    fun isRoot(): Boolean = Shell.isAppGrantedRoot() == true

    /** 确保持久 shell 可用 */
    fun ensure(): Boolean = runCatching { Shell.getShell().isRoot }
        .onFailure { Logger.log("Root.ensure", it) }
        .getOrDefault(false)

    /** 一次性执行，返回 stdout 行 */
    fun su(vararg cmds: String): List<String> {
        // At most two tries. A thrown error or code -1 falls through to recreate and the next
        // pass, so after two failures an empty list is returned.
        repeat(2) {
            try {
                val r = Shell.cmd(*cmds).exec()
                // Any other code, nonzero included, returns stdout as-is, so a failed command
                // looks the same as one with empty output.
                if (r.code != -1) return r.out   // -1 = 命令未执行
            } catch (e: Throwable) {
                Logger.log("Root.su", e)
            }
            recreate()
        }
        return emptyList()
    }

    /**
     * Only calls Shell.getShell() and logs a failure; the returned shell is discarded.
     */
    private fun recreate() {
        runCatching { Shell.getShell() }.onFailure { Logger.log("Root.recreate", it) }
    }

    /** 多行输出合并成一个字符串 */
    fun suString(cmd: String): String = su(cmd).joinToString("\n")

    /**
     * 流式执行：stdout 逐行交给 onLine，stderr 加 "ERR: " 前缀后也交给 onLine。
     * 退出码非 0 时额外报告退出码；返回是否成功。
     */
    fun suLines(cmds: List<String>, onLine: (String) -> Unit): Boolean {
        repeat(2) {
            try {
                val stdout = object : CallbackList<String>() {
                    override fun onAddElement(s: String) { onLine(s) }
                }
                val stderr = object : CallbackList<String>() {
                    override fun onAddElement(s: String) { onLine("ERR: $s") }
                }
                // Each line reaches onLine as it is added to these lists, so output arrives while
                // exec runs, not after it.
                val r = Shell.cmd(*cmds.toTypedArray()).to(stdout, stderr).exec()
                if (r.code != -1) {
                    // Example: code 1 emits "exit code: 1" and returns false, while code 0 returns
                    // isSuccess with no extra line.
                    if (r.code != 0) onLine("exit code: ${r.code}")
                    return r.isSuccess
                }
            } catch (e: Throwable) {
                Logger.log("Root.suLines", e)
            }
            recreate()
        }
        // Reached only when both tries threw or returned -1.
        onLine("!!root shell 不可用")
        return false
    }

    /** 给 shell 单引号字符串转义 */
    fun esc(s: String): String = "'" + s.replace("'", "'\\''") + "'"
}
