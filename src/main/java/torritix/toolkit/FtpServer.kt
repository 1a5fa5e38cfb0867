/*
 * The PC-transfer FTP service (Apache FtpServer): any user name and password log in, internal
 * storage is the root, and browse, download, upload, delete and rename are allowed. start binds
 * 2121 first (then the next ports) and returns the bound port; stop may be called at any time.
 */
package torritix.toolkit

import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.ftplet.Authentication
import org.apache.ftpserver.ftplet.User
import org.apache.ftpserver.ftplet.UserManager
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.UsernamePasswordAuthentication
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission
import org.apache.ftpserver.usermanager.impl.WritePermission

object FtpServer {

    /** 内部存储根目录 */
    private const val ROOT = "/sdcard"

    private var server: org.apache.ftpserver.FtpServer? = null

    /** 在可用端口上启动（依次试 2121、2122 …），返回端口 */
    @Synchronized
    fun start(): Int {
        stop()
        var last: Throwable? = null
        for (p in 2121 until 2141) {
            val factory = FtpServerFactory()
            factory.addListener("default", ListenerFactory().apply { this.port = p }.createListener())
            factory.userManager = AnyUser
            val s = factory.createServer()
            try { s.start() } catch (t: Throwable) { last = t; runCatching { s.stop() }; continue }
            server = s
            return p
        }
        throw IllegalStateException("FTP 端口 2121-2140 均被占用", last)
    }

    @Synchronized
    fun stop() {
        try { server?.stop() } catch (t: Throwable) { Logger.log("FtpServer.stop", t) }
        server = null
    }

    /** 用户名密码随便填：每次登录都是同一个对存储根目录可写的用户 */
    private object AnyUser : UserManager {
        override fun getUserByName(name: String): User = BaseUser().apply {
            this.name = name
            homeDirectory = ROOT
            authorities = listOf(WritePermission(), ConcurrentLoginPermission(0, 0))
        }
        override fun authenticate(auth: Authentication): User =
            getUserByName((auth as? UsernamePasswordAuthentication)?.username ?: "anonymous")
        override fun getAllUserNames(): Array<String> = emptyArray()
        override fun delete(name: String) {}
        override fun save(user: User) {}
        override fun doesExist(name: String) = true
        override fun getAdminName() = "admin"
        override fun isAdmin(name: String) = false
    }
}
