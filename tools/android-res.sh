#!/usr/bin/env bash
# Unpacks the library AARs that Maven copied to target/aars (classes onto the class path, res/ for
# linking) and runs Debian's aapt over the app's and the libraries' resources: one resource table,
# R.java for the app package with every library package (and com.renranor.datalock_resources) as
# extra packages, and target/resources.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/aar-test-classes" "$t/generated-sources/r"
packages=com.renranor.datalock_resources
res_args=()
for aar in "$t"/aars/main/*.aar "$t"/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$t/aar/$name" ] && continue
    mkdir -p "$t/aar/$name"
    unzip -q -o "$aar" 'classes.jar' 'res/*' 'AndroidManifest.xml' -d "$t/aar/$name" 2>/dev/null || true
    if [ -f "$t/aar/$name/classes.jar" ]; then
        case "$aar" in
            */main/*) dest="$t/classes" ;;
            *) dest="$t/aar-test-classes" ;;
        esac
        unzip -q -o "$t/aar/$name/classes.jar" -d "$dest"
    fi
    case "$aar" in */test/*) continue ;; esac
    if [ -d "$t/aar/$name/res" ]; then
        # aapt1 can't read aapt2's <id name="x"/> shorthand.
        find "$t/aar/$name/res" -path '*/values*' -name '*.xml' -exec \
            sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$t/aar/$name/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
        res_args+=(-S "$t/aar/$name/res")
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J "$t/generated-sources/r" -F "$t/resources.apk"
