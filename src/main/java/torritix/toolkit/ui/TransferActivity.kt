/*
 * Holds file-private ids for a transfer-progress notification channel and notification.
 */
package torritix.toolkit.ui

private const val CHANNEL_TRANSFER = "transfer_progress"
private const val NOTIF_TRANSFER = 1001
