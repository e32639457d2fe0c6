#!/usr/bin/env bash
# generate-sources: the classes of the support and androidsvg AARs into target/classes,
# androidx.test:monitor's classes.jar for the tests, and R from the resources with Debian's aapt.
set -e
target="$1"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/classes" "$target/generated-sources/r"
for name in support-compat localbroadcastmanager androidsvg-aar monitor; do
	mkdir -p "$target/aar/$name"
	(cd "$target/aar/$name" && jar xf "../$name.aar" classes.jar)
done
(cd "$target/classes" && for name in support-compat localbroadcastmanager androidsvg-aar; do jar xf "../aar/$name/classes.jar"; done)
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -A "$base/src/main/assets" \
	-I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
	-F "$target/resources.ap_" --extra-packages com.wellazo.navigation
# the project keeps its own generated Manifest class
rm -f "$target/generated-sources/r/com/wellazo/navigation/activity/Manifest.java" "$target/generated-sources/r/com/wellazo/navigation/Manifest.java"
