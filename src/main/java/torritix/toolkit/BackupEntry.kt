/*
 * Describes one package's backups as shared metadata plus a list of checkpoint ids, each with its
 * own set of parts and an optional note.
 */
package torritix.toolkit

/**
 * displayName = name（有）或 pkg（无）
 */
data class BackupEntry(
    val pkg: String,
    var name: String = "",
    var note: String = "",
    var versionName: String = "",
    var versionCode: Int = 0,
    var backupTime: Long = 0,
    val cpIds: MutableList<String> = mutableListOf(),      // 所有 cpId
    val cpParts: MutableMap<String, MutableSet<String>> = mutableMapOf(),
    val cpNotes: MutableMap<String, String> = mutableMapOf()  // cpId → 各版本备注
) {
    fun cpNote(cpId: String): String = cpNotes[cpId] ?: ""
    val displayName: String get() = name.ifEmpty { pkg }
    /**
     * Picks the greatest id by string order, so "10" ranks below "9"; with no ids it returns an
     * empty string.
     */
    val latestCpId: String get() = cpIds.maxOrNull() ?: ""
}
