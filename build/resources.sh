#!/usr/bin/env bash
# Unpacks the support library's AARs (classes into target/classes, res/ to aapt) and androidx.test's monitor
# (for the tests), then has aapt write R.java and the compiled resource apk.
# Arguments: target dir, framework-res.apk, R.java folder, resource apk, monitor AAR.
set -euo pipefail
target=$1 framework=$2 gen=$3 apk=$4 monitor=$5
res=() packages=()
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
mkdir -p "$target/monitor" && unzip -qo "$monitor" classes.jar -d "$target/monitor"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" -J "$gen" -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -A src/main/assets -I "$framework" -F "$apk"
