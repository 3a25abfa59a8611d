#!/usr/bin/env bash
# Copies the sources that the build compiles to BUILD_DIR/build-src: src/main/java and
# stubs/android (stand-ins of libraries that no registry serves), less the files named in
# tools/excluded.txt (first-commit files that don't compile yet; README says why).
# usage: select-sources.sh BASEDIR BUILD_DIR
set -euo pipefail
BASE=$1 T=$2
OUT=$T/build-src
rm -rf "$OUT"; mkdir -p "$OUT"
ex=$(mktemp); grep -v '^#' "$BASE/tools/excluded.txt" | sed '/^$/d; s#^#./#' > "$ex" || true
for root in "$BASE/src/main/java" "$BASE/stubs/android"; do
  [ -d "$root" ] || continue
  (cd "$root" && tar -cf - --exclude-from="$ex" .) | tar -C "$OUT" -xf -
done
rm -f "$ex"
echo "select-sources.sh: $(find "$OUT" -name '*.java' -o -name '*.kt' | wc -l) source files in $OUT"
