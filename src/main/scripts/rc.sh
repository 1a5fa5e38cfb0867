# BackupManager's environment: sourced (quietly) by each of its jobs after it puts this folder,
# /data/local/tmp/mxtoolkit, first on PATH; prints nothing. The commands are the engine's files
# beside this one; only app_init takes BackupManager's form: app_init <user> <home> <1|0> <compat>
# keeps the apps under <home>/AppBackup, and compat is not used. The engine's state lives beside
# this file.
ENGINE_STATE=/data/local/tmp/mxtoolkit/.state
export ENGINE_STATE
app_init() {
	/data/local/tmp/mxtoolkit/app_init "$1" "${2%/}/AppBackup" "$3"
}
