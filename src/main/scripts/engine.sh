# The backup engine: the functions behind the commands app_init, compress_init, app_backup,
# app_restore, decompress, file_backup and file_restore. Each command is a small file
# beside this one that sources it and calls the function of its own name, in its own process.
#
# State: the commands run as separate jobs of one shell, so app_init and compress_init keep what
# they were given in the file $ENGINE_STATE (default $HOME/.engine_state; rc.sh sets its own)
# as sh assignments: E_USER (user id), E_ROOT (folder holding <pkg>/), E_SUF (.tar.zst, .tar.gz
# or .tar) and E_LEVEL. A failed app_init clears E_ROOT, a failed compress_init clears E_SUF.
#
# Archives: <E_ROOT>/<pkg>/<time>-<type><E_SUF>, type apk (the apk files, base.apk at the root),
# user (the contents of /data/user/<u>/<pkg>) or data (of /sdcard/Android/data/<pkg> for user 0,
# /data/media/<u>/Android/data/<pkg> for another user).
# Errors: one line starting "!!", then exit 1. Nothing else printed starts with "!!".

ENGINE_STATE=${ENGINE_STATE:-${HOME:-/data/local/tmp}/.engine_state}
E_FLAG=$ENGINE_STATE.$$

fail() {
	echo "!!$*"
	exit 1
}

# Single-quotes a value for the state file.
quote() {
	printf "'%s'" "$(printf '%s' "$1" | sed "s/'/'\\\\''/g")"
}

load() {
	E_USER= E_ROOT= E_SUF= E_LEVEL=
	[ ! -f "$ENGINE_STATE" ] || . "$ENGINE_STATE"
}

save() {
	printf 'E_USER=%s\nE_ROOT=%s\nE_SUF=%s\nE_LEVEL=%s\n' "$(quote "$E_USER")" "$(quote "$E_ROOT")" \
		"$(quote "$E_SUF")" "$(quote "$E_LEVEL")" >"$ENGINE_STATE" || fail "无法写入状态文件: $ENGINE_STATE"
}

# Writes the tar stream of stdin compressed as E_SUF says.
compress() {
	case $E_SUF in
		*.zst) zstd -q -c -"$E_LEVEL" ;;
		*.gz) gzip -c -$((E_LEVEL > 9 ? 9 : E_LEVEL)) ;;
		*) cat ;;
	esac
}

# Writes the plain tar of an archive, chosen by its name.
plain_tar() {
	case $1 in
		*.zst) zstd -q -d -c "$1" ;;
		*.gz) gzip -d -c "$1" ;;
		*) cat "$1" ;;
	esac
}

# pack <base> <dir> <names...>: archives the names under dir into <base><E_SUF>, replacing any
# archive of that base (of any extension) only once the new one is complete.
pack() {
	pk_base=$1 pk_out=$1$E_SUF pk_tmp=${1%/*}/.${1##*/}.part pk_src=$2
	shift 2
	mkdir -p "${pk_base%/*}" || fail "无法创建目录: ${pk_base%/*}"
	rm -f "$E_FLAG"
	{ tar -cf - -C "$pk_src" "$@" || : >"$E_FLAG"; } | compress >"$pk_tmp" && [ ! -e "$E_FLAG" ] ||
		{ rm -f "$pk_tmp" "$E_FLAG"; fail "打包失败: $pk_out"; }
	rm -f "$pk_base".tar* && mv -f "$pk_tmp" "$pk_out" || fail "无法写入: $pk_out"
}

# unpack <archive> <dir>: extracts the archive into dir.
unpack() {
	rm -f "$E_FLAG"
	{ plain_tar "$1" || : >"$E_FLAG"; } | tar -xf - -C "$2" && [ ! -e "$E_FLAG" ] ||
		{ rm -f "$E_FLAG"; fail "解包失败: $1"; }
}

# part <dir> <time> <type>: prints the archive of that part, or fails quietly.
part() {
	for f in "$1/$2-$3".tar*; do
		[ -f "$f" ] && echo "$f" && return 0
	done
	return 1
}

# uid <pkg>: the package's uid for user E_USER, as pm gives it.
uid() {
	pm list packages -U --user "$E_USER" 2>/dev/null |
		awk -v p="package:$1" '$1 == p { sub(/^uid:/, "", $2); sub(/,.*/, "", $2); print $2; exit }'
}

# external <pkg>: the package's external data folder for user E_USER (root's /sdcard is user 0's).
external() {
	[ "$E_USER" = 0 ] && echo "/sdcard/Android/data/$1" || echo "/data/media/$E_USER/Android/data/$1"
}

# app_init <user> <root> <1 backup|0 restore> [compat, unused]
app_init() {
	load
	E_USER=$1 E_ROOT=
	save
	case $1 in '' | *[!0-9]*) fail "用户ID无效: $1" ;; esac
	if [ "$3" = 1 ]; then
		mkdir -p "$2" || fail "无法创建备份目录: $2"
	elif [ ! -d "$2" ]; then
		fail "备份目录不存在: $2"
	fi
	E_ROOT=${2%/}
	save
}

# compress_init <ext> <level>: ext .tar.zst (zstd), .tar.gz (gzip) or .tar; level 1..19
compress_init() {
	load
	E_SUF=
	save
	case $1 in
		*zst) command -v zstd >/dev/null || fail "缺少 zstd"; E_SUF=.tar.zst ;;
		*gz) E_SUF=.tar.gz ;;
		*tar) E_SUF=.tar ;;
		*) fail "不支持的压缩格式: $1" ;;
	esac
	case $2 in '' | *[!0-9]*) fail "压缩级别无效: $2" ;; esac
	E_LEVEL=$2
	save
}

# app_backup <pkg> <time> <types>: types holds any of apk, user, data ("apk&&data", "apk; user")
app_backup() {
	load
	[ -n "$E_ROOT" ] || fail "未初始化(app_init): $1"
	[ -n "$E_SUF" ] || fail "未设置压缩格式(compress_init): $1"
	pkg=$1 base=$E_ROOT/$1/$2 types=$3
	case $types in *apk*)
		echo "备份 apk: $pkg"
		apks=$(pm path --user "$E_USER" "$pkg" 2>/dev/null | sed -n 's/^package://p')
		[ -n "$apks" ] || fail "应用未安装:$pkg"
		set -- $apks
		src=${1%/*}
		for a in $apks; do set -- "$@" "${a##*/}"; shift; done
		pack "$base-apk" "$src" "$@"
	esac
	case $types in *user*)
		echo "备份 user: $pkg"
		[ -d "/data/user/$E_USER/$pkg" ] || fail "未找到应用数据: /data/user/$E_USER/$pkg"
		pack "$base-user" "/data/user/$E_USER/$pkg" .
	esac
	case $types in *data*)
		ext=$(external "$pkg")
		if [ -d "$ext" ]; then
			echo "备份 data: $pkg"
			pack "$base-data" "$ext" .
		else
			echo "没有外部数据: $pkg"
		fi
	esac
	return 0
}

# restore_dir <archive> <dir> <uid>: replaces dir by the archive's contents, owned by uid.
restore_dir() {
	rm -rf "$2" && mkdir -p "$2" || fail "无法清空: $2"
	unpack "$1" "$2"
	chown -R "$3:$3" "$2" || fail "无法设置所有者: $2"
}

# app_restore <pkg> <time> <types>: installs the apk, then puts back user and data
app_restore() {
	load
	[ -n "$E_ROOT" ] || fail "未初始化(app_init): $1"
	pkg=$1 dir=$E_ROOT/$1 time=$2 types=$3
	case $types in *apk*)
		echo "恢复 apk: $pkg"
		f=$(part "$dir" "$time" apk) || fail "未找到备份:$pkg apk"
		tmp=${TMPDIR:-/data/local/tmp}/engine.$$
		mkdir -p "$tmp" || fail "无法创建临时目录: $tmp"
		(unpack "$f" "$tmp") || { rm -rf "$tmp"; exit 1; }
		out=$(pm install -r -t --user "$E_USER" "$tmp"/*.apk 2>&1)
		rm -rf "$tmp"
		case $out in *Success*) ;; *) fail "安装失败:$pkg $out" ;; esac
	esac
	case $types in *user* | *data*)
		u=$(uid "$pkg")
		[ -n "$u" ] || fail "应用未安装:$pkg"
		am force-stop --user "$E_USER" "$pkg" >/dev/null 2>&1
	esac
	case $types in *user*)
		echo "恢复 user: $pkg"
		f=$(part "$dir" "$time" user) || fail "未找到备份:$pkg user"
		restore_dir "$f" "/data/user/$E_USER/$pkg" "$u"
	esac
	case $types in *data*)
		if f=$(part "$dir" "$time" data); then
			echo "恢复 data: $pkg"
			restore_dir "$f" "$(external "$pkg")" "$u"
		else
			echo "没有外部数据备份: $pkg"
		fi
	esac
	return 0
}

# decompress <archive> <tarFile>: writes the archive's plain tar to tarFile
decompress() {
	plain_tar "$1" >"$2" || { rm -f "$2"; fail "解压失败: $1"; }
}

# file_backup <path> <dir>: archives path (as its own name) into <dir>/<name><E_SUF>
file_backup() {
	load
	[ -n "$E_SUF" ] || fail "未设置压缩格式(compress_init): $1"
	p=${1%/}
	[ -e "$p" ] || fail "文件不存在: $1"
	echo "备份: $p"
	pack "$2/${p##*/}" "${p%/*}/" "${p##*/}"
}

# file_restore <archive> <dir>: extracts a file_backup archive into dir
file_restore() {
	[ -f "$1" ] || fail "未找到备份: $1"
	mkdir -p "$2" || fail "无法创建目录: $2"
	echo "恢复: $1"
	unpack "$1" "$2"
}
