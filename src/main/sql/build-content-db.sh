#!/usr/bin/env bash
# Builds the content database from content_db.sql with sqlite3 and writes it gzipped to
# <out-dir>/<DB_NAME>, with PRAGMA user_version = DB_VERSION (both from city_guide_config.properties).
#   build-content-db.sh <out-dir>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
config="$here/../resources/com/fendario/android/apps/cityguide/city_guide_config.properties"
out_dir=$1
prop() { sed -n "s/^$1=//p" "$config" | tr -d '[:space:]'; }
db_name=$(prop DB_NAME)
db_version=$(prop DB_VERSION)
mkdir -p "$out_dir"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
sqlite3 -bail "$tmp/content.sqlite" < "$here/content_db.sql"
sqlite3 -bail "$tmp/content.sqlite" "PRAGMA user_version = $db_version;"
gzip -9 -n -c "$tmp/content.sqlite" > "$out_dir/$db_name"
