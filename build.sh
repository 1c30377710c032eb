#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/aar
# and target/aar-test, puts their classes on the class paths, and makes R and the resource package
# with Debian's aapt (packages aapt and android-framework-res).
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes generated-sources/r test-classes/com/android/tools
for dir in aar aar-test; do
    out=classes; [ $dir = aar-test ] && out=test-classes
    for aar in $dir/*/*.aar; do
        name=$(basename "$(dirname "$aar")")
        [ $dir = aar-test ] && [ -d aar/$name ] && continue
        (cd "$(dirname "$aar")" && [ -f AndroidManifest.xml ] || unzip -qo "$(basename "$aar")")
        for jar in "$(dirname "$aar")"/classes.jar "$(dirname "$aar")"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d $out
        done
    done
done

# aapt v1 can't read three forms used in these AARs' resources: rewrite the unpacked copies
res=() packages=()
for r in $(ls -d aar/*/res | sort); do
    find $r -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    find $r \( -path '*/layout*' -o -path '*/menu*' -o -path '*/xml*' \) -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    res+=(-S $r)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname $r)/AndroidManifest.xml"))
done
extra=$(IFS=:; echo "${packages[*]}")

rm -f blooddonation.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res "${res[@]}" \
    -J generated-sources/r --extra-packages "$extra" -F blooddonation.ap_ 2>&1 | grep -v 'libpng warning' || true
[ -f blooddonation.ap_ ] || exit 1

# where Robolectric finds the manifest and the resources
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(cd .. && pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/blooddonation.ap_
android_custom_package=fr.tallatra.blooddonation
EOF
