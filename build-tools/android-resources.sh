#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R with Debian's aapt.
# Called by Maven (generate-sources) as: android-resources.sh <basedir> <target>
set -euo pipefail
base=$1; target=$2
aars=$target/aars; classes=$target/classes; gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$classes" "$gen"
res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
  d=$aar.d
  if [ ! -f "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
    touch "$d/.done"
  fi
  mark="$classes/.aar-$(basename "$aar")"
  if [ ! -f "$mark" ]; then
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qq -n "$jar" -x "META-INF/*" -d "$classes" 2>/dev/null || true
    done
    touch "$mark"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res_args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res_args[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$gen" -F "$target/resources.ap_"
# BuildConfig, as the Android build would make it (a release build: DEBUG is false)
cat > "$gen/com/lormevio/accounting/BuildConfig.java" <<'JAVA'
package com.lormevio.accounting;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lormevio.accounting";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
JAVA
