#!/usr/bin/env bash
# Makes R and target/resources.ap_ with Debian's aapt from the app's resources and each AAR's.
# Called by the build (pom.xml, generate-sources) from the project's folder; $1 is the framework apk.
set -e
cd "$(dirname "$0")/.."
res=(-S src/main/res)
pkgs=()
for f in target/aar-files/*.aar; do
	n=$(basename "$f" .aar)
	d=target/aar/$n
	[ -d "$d" ] || { mkdir -p "$d"; unzip -q -o "$f" -d "$d"; }
	[ -d "$d/res" ] && res+=(-S "$d/res")
	pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
	-I "$1" -J target/generated-sources/r -F target/resources.ap_ --extra-packages "$extra"
