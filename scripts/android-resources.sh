#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars, puts their classes on the class path, and compiles the app's and the libraries'
# resources with Debian's aapt into R classes and a resources apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD; t=$base/target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res_args=(); pkgs=()
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar); dir=$t/aar/$name
    unzip -qo "$aar" -d "$dir"
    # Robolectric's own AARs belong to the tests only.
    dest=$t/classes; [[ $name == androidx.test* ]] && dest=$t/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -x "META-INF/*" -d "$dest" 2>/dev/null || [ $? -eq 11 ]; fi
    done
    [ -d "$dir/res" ] || continue
    # aapt 1 reads no aapt2-only syntax: rewrite it, and drop API 31+ folders.
    rm -rf "$dir"/res/*-v3[0-9]
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' \
        -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g' {} +
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.apk" --extra-packages "$extra"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.zalrevex.alfamobileassistant
PROPS
