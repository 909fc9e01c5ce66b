#!/usr/bin/env bash
# Stand-in for the BI server's command-line tools in the stand-in domain home (stubs/domain). The
# BI server is not rebuilt: each tool name is a link to this script, which does the tool's file
# work on plain files. A binary repository here is a tar.gz of an MDS-XML directory, a patch is a
# unified diff of two such directories, a catalog is a directory tree and an archive is a tar.gz
# of a catalog folder with its name; the "server" keeps its repository and catalog under bidata/.
set -euo pipefail
tool=$(basename "$0" .sh)
domain=$(cd "$(dirname "$0")/../.." && pwd)
si=$(ls "$domain/bidata/service_instances" 2>/dev/null | head -1 || true); si=${si:-ssi}
live="$domain/bidata/service_instances/$si/metadata"
mkdir -p "$live/datamodel" "$live/content/catalog"
declare -A o=()
fail() { echo "$tool: $*" >&2; exit 1; }
need() { [ -e "$1" ] || fail "input '$1' does not exist"; }
opts() { while [ $# -gt 0 ]; do if [[ $1 == -* ]] && [ $# -gt 1 ] && [[ $2 != -* ]]; then o[$1]=$2; shift 2; else o[$1]=1; shift; fi; done; }
pack() { mkdir -p "$(dirname "$2")"; tar -czf "$2" -C "$1" .; }
unpack() { need "$1"; rm -rf "$2"; mkdir -p "$2"; tar -xzf "$1" -C "$2"; }
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
# compare two binaries: writes the unified diff of their directories
compare() { unpack "$1" "$tmp/a"; unpack "$2" "$tmp/b"; (cd "$tmp" && diff -ruN a b || true); }
zipdir() { mkdir -p "$(dirname "$2")"; (cd "$1" && jar cfM "$2" .); }
case $tool in
datamodel)
  cmd=$1; shift; opts "$@"
  case $cmd in
    downloadrpd) need "$live/datamodel/liverpd.rpd"; cp "$live/datamodel/liverpd.rpd" "${o[-O]}" ;;
    uploadrpd) need "${o[-I]}"; cp "${o[-I]}" "$live/datamodel/liverpd.rpd" ;;
    listconnectionpool|listrpdvariables)
      need "$live/datamodel/liverpd.rpd"; unpack "$live/datamodel/liverpd.rpd" "$tmp/rpd"
      kind=$([ "$cmd" = listconnectionpool ] && echo ConnectionPool || echo Variable)
      (cd "$tmp/rpd" && find . -path "*$kind*" -type f | sort | sed 's/.*/"&"/' | paste -sd, | sed 's/^/[/; s/$/]/') > "${o[-O]}" ;;
    updateconnectionpool|updaterpdvariables) need "${o[-C]}"; cp "${o[-C]}" "$live/datamodel/$cmd.json" ;;
    *) fail "unknown command $cmd" ;;
  esac ;;
biserverxmlexec|validaterpd)
  opts "$@"; out=${o[-O]:-${o[-F]:-}}; src=${o[-D]:-${o[-T]:-}}
  if [ -n "${o[-I]:-}" ]; then need "${o[-I]}"; mkdir -p "$tmp/x"; cp "${o[-I]}" "$tmp/x/repository.xml"; src=$tmp/x; fi
  need "$src"; pack "$src" "$out" ;;
biserverxmlgen)
  opts "$@"; unpack "${o[-R]}" "$tmp/rpd"
  if [ -n "${o[-O]:-}" ]; then find "$tmp/rpd" -type f | sort | xargs cat > "${o[-O]}"; else rm -rf "${o[-D]}"; mkdir -p "${o[-D]}"; cp -r "$tmp/rpd/." "${o[-D]}"; fi ;;
extractprojects)
  opts "$@"; unpack "${o[-B]}" "$tmp/rpd"
  if [ -n "${o[-E]:-}" ]; then (cd "$tmp/rpd" && find . -path '*Project*' -type f -printf '%f\n' | sed 's/\.xml$//' | sort) > "${o[-E]}"; exit 0; fi
  files=$(cd "$tmp/rpd" && grep -rl -- "${o[-I]}" . || true)
  [ -n "$files" ] || { echo "No projects to extract from the repository"; exit 1; }
  mkdir -p "$tmp/p"; (cd "$tmp/rpd" && cp --parents $files "$tmp/p"); pack "$tmp/p" "${o[-O]}" ;;
comparerpd)
  opts "$@"; compare "${o[-G]}" "${o[-C]}" > "$tmp/d"
  if [ -n "${o[-D]:-}" ]; then cp "$tmp/d" "${o[-D]}"; else
    { grep '^diff ' "$tmp/d" || true; } | awk '{f=$NF; sub(/^b\//,"",f); n=split(f,p,"/"); print "\"" p[n] "\",Changed," (n>1?p[n-1]:"Object") ",Repository"}' > "${o[-O]}"; fi ;;
patchrpd|biserverxmlcli)
  opts "$@"; patch=${o[-I]}; need "$patch"
  if [ "$tool" = biserverxmlcli ]; then cur=$live/datamodel/liverpd.rpd; out=$cur; else cur=${o[-C]}; out=${o[-O]}; fi
  unpack "$cur" "$tmp/b"; (cd "$tmp/b" && patch -p1 -s < "$patch") || fail "patch does not apply to $cur"
  pack "$tmp/b" "$tmp/out.rpd"; cp "$tmp/out.rpd" "$out"
  [ -z "${o[-V]:-}" ] || { echo "Type,Name,Description,Decision"; echo "----"; { grep '^+++ ' "$patch" || true; } | awk '{f=$2; sub(/^b\//,"",f); print "Object," f ",Patched,Accept"}'; } > "${o[-V]}" ;;
runcat)
  opts "$@"; cat=${o[-offline]:-${o[-production]:-$live/content/catalog}}
  case ${o[-cmd]} in
    archive) f=${o[-folder]}; need "$cat/root$f"; mkdir -p "$(dirname "${o[-forceOutputFile]}")"; tar -czf "${o[-forceOutputFile]}" -C "$cat/root${f%/*}" "${f##*/}" ;;
    unarchive) need "${o[-inputFile]}"; mkdir -p "$cat/root${o[-folder]}"; tar -xzf "${o[-inputFile]}" -C "$cat/root${o[-folder]}" ;;
    delete) rm -rf "$cat/root${o[-path]}" ;;
    diff) need "${o[-baseline]}"; need "${o[-latest]}"; (diff -r "${o[-baseline]}" "${o[-latest]}" || true) > "${o[-forceOutputFile]}" ;;
    createPatch) need "${o[-inputFile]}"; grep -E '^(Only in|diff )' "${o[-inputFile]}" > "${o[-forceOutputFile]}" || true ;;
    applyPatch) need "${o[-inputFile]}"; echo "$(wc -l < "${o[-inputFile]}") changes applied" > "${o[-forceOutputFile]}" ;;
    report)
      [ -d "$cat/root${o[-folder]}" ] || { echo "Path not found (${o[-folder]})" >&2; exit 0; }
      d=${o[-delimiter]}; { echo "Name${d}Path${d}SQL"
        (cd "$cat/root" && find ".${o[-folder]}" -type f ! -name '*.atr' | sort) | while read -r f; do
          echo "$(basename "$f")${d}${f#.}${d}$(grep -i -m1 select "$cat/root/$f" || true)"; done; } > "${o[-forceOutputFile]}" ;;
    *) fail "unknown command ${o[-cmd]}" ;;
  esac ;;
exportarchive|export_service_instance)
  out=$2; [ "$tool" = exportarchive ] && out=$2/$1.bar
  mkdir -p "$tmp/bar/datamodel/rpd" "$tmp/bar/content"; need "$live/datamodel/liverpd.rpd"
  cp "$live/datamodel/liverpd.rpd" "$tmp/bar/datamodel/rpd/default.rpd"; cp -r "$live/content/catalog/." "$tmp/bar/content/"
  zipdir "$tmp/bar" "$(cd "$(dirname "$out")" 2>/dev/null || mkdir -p "$(dirname "$out")"; cd "$(dirname "$out")" && pwd)/$(basename "$out")" ;;
importarchive|import_bar)
  need "$2"; mkdir -p "$tmp/bar"; (cd "$tmp/bar" && jar xf "$2")
  [[ ${3:-} == *nodatamodel* ]] || [ ! -e "$tmp/bar/datamodel/rpd/default.rpd" ] || cp "$tmp/bar/datamodel/rpd/default.rpd" "$live/datamodel/liverpd.rpd"
  [[ ${3:-} == *nocontent* ]] || [ ! -d "$tmp/bar/content" ] || cp -r "$tmp/bar/content/." "$live/content/catalog/" ;;
wlst)
  need "$1"; cat "$1"
  if grep -q resetServiceInstance "$1"; then rm -rf "$live/datamodel" "$live/content/catalog"; mkdir -p "$live/content/catalog"; fi ;;
nqcmd)
  opts "$@"; need "${o[-s]}"
  sql=$(grep -iv '^SET VARIABLE' "${o[-s]}" | tr '\n' ' ')
  cols=$(echo "$sql" | sed -nE 's/.*[Ss][Ee][Ll][Ee][Cc][Tt] +(.*) +[Ff][Rr][Oo][Mm] +.*/\1/p')
  [ -n "$cols" ] || { echo "[nQSError: 27002] Syntax error: $sql"; exit 0; }
  echo "$cols" | tr ',' '\n' | sed 's/^ *//; s/ *$//' | paste -sd'|' > "${o[-o]}" ;;
*) fail "unknown tool" ;;
esac
echo "$tool done"
