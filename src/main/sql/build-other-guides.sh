#!/usr/bin/env bash
# Writes the shipped catalogue of the other city guides, <out-dir>/../cg_all_getConfiguration_v6:
# InstalledAppsHelper seeds its cache from this asset and reads it with ObjectInputStream as a
# java.util.List of common/io/OtherCityGuidesListItemIO. Java's own serialization writes it, from
# a class of the same name and serialVersionUID holding the fields the catalogue sets.
#   build-other-guides.sh <out-dir>
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
io="$here/../java/com/fendario/android/lib/common/io/OtherCityGuidesListItemIO.java"
uid=$(sed -n 's/.*serialVersionUID = \(-\{0,1\}[0-9]*\)L;.*/\1/p' "$io")
out="$1/../cg_all_getConfiguration_v6"
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
cat > "$tmp/Catalogue.java" <<JAVA
package com.fendario.android.lib.common.io;

import java.io.*;
import java.util.*;

class Catalogue {
    /** Lines: title, normalized name, icon URL, hero image URL, max lat, max lon, min lat, min lon. */
    public static void main(String[] args) throws Exception {
        List<OtherCityGuidesListItemIO> guides = new ArrayList<OtherCityGuidesListItemIO>();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = in.readLine()) != null;) {
            String[] f = line.split("\t");
            OtherCityGuidesListItemIO guide = new OtherCityGuidesListItemIO();
            guide.mTitle = f[0];
            guide.mNormalizedName = f[1];
            guide.mImageLeftUrl = f[2];
            guide.mHeroImageUrl = f[3];
            guide.mMaxLat = Double.valueOf(f[4]);
            guide.mMaxLon = Double.valueOf(f[5]);
            guide.mMinLat = Double.valueOf(f[6]);
            guide.mMinLon = Double.valueOf(f[7]);
            guides.add(guide);
        }
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(args[0]));
        out.writeObject(guides);
        out.close();
    }
}

class OtherCityGuidesListItemIO implements Serializable {
    private static final long serialVersionUID = ${uid}L;
    public String mTitle, mImageLeftUrl, mHeroImageUrl, mNormalizedName;
    public Double mMaxLat, mMaxLon, mMinLat, mMinLon;
}
JAVA
"${JAVA_HOME:+$JAVA_HOME/bin/}java" "$tmp/Catalogue.java" "$out" <<'DATA'
Tokyo	tokyo	http://127.0.0.1:8765/photos/guide-tokyo-icon.png	http://127.0.0.1:8765/photos/guide-tokyo-hero.jpg	35.90	139.95	35.50	139.55
Kyoto	kyoto	http://127.0.0.1:8765/photos/guide-kyoto-icon.png	http://127.0.0.1:8765/photos/guide-kyoto-hero.jpg	35.10	135.85	34.90	135.65
DATA
