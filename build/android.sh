#!/usr/bin/env bash
# Does for Maven what the Android build does before compiling. It unpacks the AARs that
# maven-dependency-plugin copied into target/aar/main and target/aar/test, puts their classes in
# target/classes and target/test-classes, where kotlinc, javac and the tests look, and packages the
# app's resources with theirs through Debian's aapt. That writes R.java for the app and for each
# library with resources, the resources apk, BuildConfig.java and Robolectric's test config.
# Usage: build/android.sh BASEDIR FRAMEWORK_RES_APK
set -euo pipefail
cd "$1"
framework=$2
generated=target/generated-sources/android

manifest_package() {
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n 1
}

unpack() { # folder of the copied AARs, folder their classes go to
    mkdir -p "$2"
    for aar in "$PWD/$1"/*.aar; do
        local dir=${aar%.aar}
        rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then (cd "$2" && jar xf "$jar"); fi
        done
    done
}

unpack target/aar/main target/classes
unpack target/aar/test target/test-classes

resources=(-S src/main/res)
packages=()
for dir in target/aar/main/*/; do
    if [ -d "$dir/res" ]; then resources+=(-S "$dir/res"); fi
    if [ -s "$dir/R.txt" ]; then packages+=("$(manifest_package "$dir/AndroidManifest.xml")"); fi
done

mkdir -p "$generated"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resources[@]}" \
    -I "$framework" -J "$generated" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.apk

package=$(manifest_package src/main/AndroidManifest.xml)
cat > "$generated/${package//.//}/BuildConfig.java" <<JAVA
package $package;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$package";
}
JAVA

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.apk
android_custom_package=$package
PROPERTIES
