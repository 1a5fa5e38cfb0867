/*
 * A foreground service that keeps the process, CPU and Wi-Fi awake while a LAN transfer runs.
 * onCreate posts an ongoing low-importance notification and takes a partial wake lock plus a
 * high-performance Wi-Fi lock. onStartCommand takes again any lock that is no longer held, and
 * onDestroy releases both. Callers control its lifetime only through the companion start and stop.
 */
package torritix.toolkit.ui

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.PowerManager

import androidx.core.app.NotificationCompat

/**
 * 前台服务：局域网互传进行中时保持进程存活，并持有 WakeLock / WifiLock 让传输不被锁屏/后台打断。
 */
class TransferService : Service() {

    /**
     * Null until acquireLocks runs and again after releaseLocks; isHeld, not nullness, decides
     * whether a fresh lock is created.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        // startForegroundService 之后必须尽快 startForeground，否则 ANR
        startForeground(NOTIF_ID, buildNotification())
        acquireLocks()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Runs on every start call; since acquireLocks skips any lock still held, repeated starts
        // never stack extra locks.
        acquireLocks()
        return START_STICKY  // 被系统杀掉后尝试自动重启
    }

    override fun onDestroy() {
        // 兜底释放锁
        releaseLocks()
        super.onDestroy()
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created only when absent, so repeated service starts reuse the same
        // channel.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            // LOW：不发声不横幅，只在通知栏静默显示，不打扰用户
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "后台传输", NotificationManager.IMPORTANCE_LOW).apply {
                description = "保持局域网互传在息屏/后台时不中断"
                setShowBadge(false)
            })
        }
        // 点通知回到传输页
        val openIntent = Intent(this, TransferActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP) }
        // FLAG_IMMUTABLE stops other apps from altering the intent, and UPDATE_CURRENT refreshes
        // an existing PendingIntent with request code 0 rather than making a second one.
        val pi = PendingIntent.getActivity(this, 0, openIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        return NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_sys_upload)
            .setContentTitle("局域网互传运行中")
            .setContentText("息屏或切到后台时保持传输，不会中断")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    private fun acquireLocks() {
        // PARTIAL_WAKE_LOCK：息屏/锁屏后 CPU 仍运行、传输不被打断（屏幕仍可灭，仅耗电）
        if (wakeLock?.isHeld != true) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "toolkit:TransferWakeLock").apply {
                // Not reference-counted, so the single release in releaseLocks frees the lock
                // however many acquires happened.
                setReferenceCounted(false)
                acquire()
            }
        }
        // 高性能 Wi-Fi 锁：防止息屏后 Wi-Fi 进省电导致局域网传输被掐
        if (wifiLock?.isHeld != true) {
            @Suppress("DEPRECATION")
            val wm = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "toolkit:TransferWifiLock").apply {
                setReferenceCounted(false)
                acquire()
            }
        }
    }

    private fun releaseLocks() {
        // Each release is guarded because releasing a lock that is no longer held throws; nulling
        // the field lets a later acquireLocks start fresh.
        try { wakeLock?.release() } catch (_: Throwable) {}
        wakeLock = null
        try { wifiLock?.release() } catch (_: Throwable) {}
        wifiLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "transfer_service"
        private const val NOTIF_ID = 1002

        fun start(ctx: Context) { ctx.startForegroundService(Intent(ctx, TransferService::class.java)) }
        /**
         * stopService ends the service, which runs onDestroy and so frees both locks.
         */
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, TransferService::class.java)) }
    }
}
