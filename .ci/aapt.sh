#!/bin/sh
# Unpacks the support library AARs (classes.jar into target/classes, res/ beside them) and has
# Debian's aapt generate R.java for the app and each AAR package, and the resource APK. The test
# scope's own AARs (androidx.test, from Robolectric) only give their classes to target/test-classes.
set -e
mkdir -p target/classes target/test-classes target/generated-sources/r
res="" pkgs=""
for aar in target/aar/*.aar; do
	dir="${aar%.aar}"
	mkdir -p "$dir"
	(cd "$dir" && jar xf "../$(basename "$aar")")
	[ -f "$dir/classes.jar" ] && (cd target/classes && jar xf "../../$dir/classes.jar")
	[ -d "$dir/res" ] && res="$res -S $dir/res"
	pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
	pkgs="${pkgs:+$pkgs:}$pkg"
done
for aar in target/aar-test/*.aar; do
	[ -f "target/aar/$(basename "$aar")" ] && continue
	dir="${aar%.aar}"
	mkdir -p "$dir"
	(cd "$dir" && jar xf "../$(basename "$aar")" classes.jar)
	[ -f "$dir/classes.jar" ] && (cd target/test-classes && jar xf "../../$dir/classes.jar")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
	-A src/main/assets --extra-packages "$pkgs" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J target/generated-sources/r -F target/resources.ap_
