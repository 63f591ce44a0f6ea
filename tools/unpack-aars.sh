#!/bin/sh
# Unpacks each aar that the aars module copied into $1/aar: its folder under $1/unpacked/<name> keeps res/ and
# AndroidManifest.xml for aapt; the classes of all of them (classes.jar and libs/*.jar) go into $1/aar-classes.jar.
set -e
target=$(cd "$1" && pwd)
rm -rf "$target/unpacked" "$target/aar-classes"
mkdir -p "$target/unpacked" "$target/aar-classes"
for aar in "$target"/aar/*.aar; do
	dir="$target/unpacked/$(basename "$aar" .aar)"
	mkdir -p "$dir"
	(cd "$dir" && jar xf "$aar")
	# Debian's aapt refuses <id name="x"/> in values; the same id as an item it takes.
	for values in "$dir"/res/values*/*.xml; do
		[ -f "$values" ] && sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' "$values"
	done
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		[ -f "$jar" ] && (cd "$target/aar-classes" && jar xf "$jar")
	done
done
rm -rf "$target/aar-classes/META-INF"
(cd "$target/aar-classes" && jar cf "$target/aar-classes.jar" .)
