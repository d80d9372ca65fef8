#!/usr/bin/env bash
# Builds the data of the API server stand-in into <out-dir> (-Dstubs.data points the run at it):
#   files/content_db.sqlite.gz  the content update: src/main/sql/content_db.sql plus
#                               data/content_update.sql, PRAGMA user_version = DB_VERSION, gzipped
#   files/osm_full.sqlite       the full map DB (src/main/sql/build-map-db.sh <dir> full)
#   content-<CITY_GUIDE_ID>.tsv the places and tours the stand-in knows, read off that database
#   photos.list                 the photo names the SQL and the data files give under /photos/
#   *.properties                the data files
#   build-server-data.sh <out-dir>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
sql="$here/../src/main/sql"
config="$here/../src/main/resources/com/fendario/android/apps/cityguide/city_guide_config.properties"
out=$1
prop() { sed -n "s/^$1=//p" "$config" | tr -d '[:space:]'; }
mkdir -p "$out/files"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
db="$tmp/content.sqlite"
sqlite3 -bail "$db" < "$sql/content_db.sql"
sqlite3 -bail "$db" < "$here/data/content_update.sql"
sqlite3 -bail "$db" "PRAGMA user_version = $(prop DB_VERSION);"
gzip -9 -n -c "$db" > "$out/files/content_db.sqlite.gz"
# One row a line, tab-separated, the kind first (fields as CityGuideServiceStub reads them).
sqlite3 -bail -separator $'\t' "$db" > "$out/content-$(prop CITY_GUIDE_ID).tsv" <<'SQL'
SELECT 'place', p.pointOfInterestServerId, p.pointOfInterestType, p.name, p.description, p.latitude, p.longitude,
    p.rating, p.numReviews, p.ranking, d.address, n.neighbourhoodId
  FROM PointOfInterests p LEFT JOIN LocationDetails d USING (locationDetailId)
  LEFT JOIN PointOfInterestsNeighbourhoods n USING (pointOfInterestServerId) GROUP BY p.pointOfInterestServerId;
SELECT 'tour', tourId FROM Tours;
SQL
bash "$sql/build-map-db.sh" "$out/files" full
cp "$here"/data/*.properties "$out/"
cat "$sql/content_db.sql" "$here"/data/* | grep -oE '/photos/[A-Za-z0-9_.-]+\.(jpg|png)' | sed 's|^/photos/||' | sort -u > "$out/photos.list"
