#!/usr/bin/env bash
# Unpacks the support library's AARs (which Maven puts on no class path) and makes their R classes
# and the app's resource table with aapt, then tells Robolectric where the manifest and resources are.
# Arguments: the project folder and its build folder.
set -euo pipefail
base=$1
target=$2
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-aar-classes" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"
res=()
packages=()
for aar in $(cd "$target/aars" && find . -name '*.aar' | sort); do
    # Two artifacts are named runtime-1.1.1, so each AAR gets a folder named after its whole path.
    dir=$target/aar/$(echo "${aar#./}" | tr / _)
    unzip -qo "$target/aars/$aar" -d "$dir"
    case $aar in
        ./androidx/test/*) out=$target/test-aar-classes ;;
        *) out=$target/classes
           if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
           packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)") ;;
    esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x 'META-INF/*' -d "$out"; fi
    done
done
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.telberia.tamiaulia
PROPS
