#!/bin/sh
# Runs Debian's aapt over the app's resources and each unpacked aar's, making R for the app's packages and each aar's,
# and writes Robolectric's test_config.properties.
# Usage: aapt.sh <repo root> <unpacked aars> <R source folder> <resource apk> <test_config.properties>
set -e
root=$(cd "$1" && pwd); unpacked=$(cd "$2" && pwd); gen=$3; apk=$4; config=$5
manifest="$root/src/main/AndroidManifest.xml"
packages="cz.dorvezo.gui:cz.dorvezo.gui.softphone:cz.dorvezo.cloudsoftphone.common:cz.dorvezo.libsoftphone"
res=""
for dir in "$unpacked"/*; do
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	[ -n "$package" ] && packages="$packages:$package"
done
rm -rf "$gen"; mkdir -p "$gen" "$(dirname "$apk")" "$(dirname "$config")"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -J "$gen" -M "$manifest" -S "$root/src/main/res" $res -A "$root/src/main/assets" \
	--extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk -F "$apk"
cat > "$config" <<PROPERTIES
android_resource_apk=$(cd "$(dirname "$apk")" && pwd)/$(basename "$apk")
android_merged_manifest=$manifest
android_merged_assets=$root/src/main/assets
android_custom_package=cz.dorvezo.cloudsoftphone
PROPERTIES
