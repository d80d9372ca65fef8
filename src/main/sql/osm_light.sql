-- Offline map tiles over central Tokyo, built by build-map-db.sh. The tiles are plain placeholders:
-- one solid 256 px PNG for land, one for water, numbered as slippy-map tiles (zoom/x/y, Web
-- Mercator). With @full = 1 the city centre is also covered at zoom 16 and 17.

-- The tile table, as res/raw/sql_osm_maptile.sql creates it.
CREATE TABLE IF NOT EXISTS tiles (zoom INTEGER NOT NULL, x INTEGER NOT NULL, y INTEGER NOT NULL, image BLOB NOT NULL, PRIMARY KEY (zoom, x, y));

CREATE TEMP TABLE tile_image (kind TEXT PRIMARY KEY, image BLOB NOT NULL);
INSERT INTO tile_image (kind, image) VALUES
  ('land',  X'89504E470D0A1A0A0000000D494844520000010000000100010300000066BC3A2500000003504C5445F2EFE9110A2F9B0000001F4944415478DAEDC1010D000000C2A0F74F6D0E37A00000000000000000BE0D2100000160E49D970000000049454E44AE426082'),
  ('water', X'89504E470D0A1A0A0000000D494844520000010000000100010300000066BC3A2500000003504C5445AAD3DFCFECBCF50000001F4944415478DAEDC1010D000000C2A0F74F6D0E37A00000000000000000BE0D2100000160E49D970000000049454E44AE426082');

-- Covered boxes and zoom levels: the city bounds, then the city centre closer in.
CREATE TEMP TABLE area (min_zoom INTEGER, max_zoom INTEGER, min_lat REAL, max_lat REAL, min_lon REAL, max_lon REAL);
INSERT INTO area VALUES (9, 14, 35.50, 35.90, 139.55, 139.95), (15, 15, 35.63, 35.72, 139.68, 139.80);
INSERT INTO area SELECT 16, 17, 35.63, 35.72, 139.68, 139.80 WHERE @full = 1;

INSERT INTO tiles (zoom, x, y, image)
WITH RECURSIVE
  zooms(zoom) AS (SELECT 9 UNION ALL SELECT zoom + 1 FROM zooms WHERE zoom < 17),
  -- Tile numbers of each box's corners: x grows eastward, y southward.
  ranges(zoom, x0, x1, y0, y1) AS (
    SELECT zoom,
      CAST(floor((min_lon + 180) / 360 * (1 << zoom)) AS INTEGER),
      CAST(floor((max_lon + 180) / 360 * (1 << zoom)) AS INTEGER),
      CAST(floor((1 - ln(tan(radians(max_lat)) + 1 / cos(radians(max_lat))) / pi()) / 2 * (1 << zoom)) AS INTEGER),
      CAST(floor((1 - ln(tan(radians(min_lat)) + 1 / cos(radians(min_lat))) / pi()) / 2 * (1 << zoom)) AS INTEGER)
    FROM area JOIN zooms ON zoom BETWEEN min_zoom AND max_zoom),
  columns(zoom, x, x1, y0, y1) AS (
    SELECT zoom, x0, x1, y0, y1 FROM ranges
    UNION ALL SELECT zoom, x + 1, x1, y0, y1 FROM columns WHERE x < x1),
  cells(zoom, x, y, y1) AS (
    SELECT zoom, x, y0, y1 FROM columns
    UNION ALL SELECT zoom, x, y + 1, y1 FROM cells WHERE y < y1),
  centres(zoom, x, y, lat, lon) AS (
    SELECT zoom, x, y,
      degrees(atan(sinh(pi() * (1 - 2 * (y + 0.5) / (1 << zoom))))),
      (x + 0.5) / (1 << zoom) * 360 - 180
    FROM cells)
-- Water south-east of a rough Tokyo Bay shore: Yokohama (35.455 N, 139.63 E) up to Odaiba
-- (35.63 N, 139.77 E), then east along 35.63 N.
SELECT zoom, x, y, (SELECT image FROM tile_image WHERE kind =
    CASE WHEN lat < (CASE WHEN lon < 139.77 THEN 35.455 + (lon - 139.63) * 1.25 ELSE 35.63 END)
    THEN 'water' ELSE 'land' END)
FROM centres;
