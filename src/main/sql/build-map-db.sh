#!/usr/bin/env bash
# Builds the offline map tile database from osm_light.sql with sqlite3.
#   build-map-db.sh <out-dir>        writes <out-dir>/osm_light.sqlite (the app's asset)
#   build-map-db.sh <out-dir> full   writes <out-dir>/osm_full.sqlite (also zoom 16-17 in the centre)
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
out_dir=$1
mkdir -p "$out_dir"
if [ "${2:-}" = full ]; then
  db="$out_dir/osm_full.sqlite"; full=1
else
  db="$out_dir/osm_light.sqlite"; full=0
fi
rm -f "$db"
sqlite3 -bail -cmd ".parameter set @full $full" "$db" < "$here/osm_light.sql"
