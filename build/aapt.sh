#!/usr/bin/env bash
# Unpacks the AAR libraries' classes into target/classes, makes R.java and BuildConfig.java and the
# resource apk with Debian's aapt, and writes the file through which Robolectric reads them.
set -eu
T=target; P=jp.evnedor.netradio
mkdir -p $T/classes $T/generated-sources/r/${P//.//} $T/test-classes/com/android/tools
res=(-S src/main/res); pkgs=(jp.galdenia.util)
for a in $T/aar/*.aar; do
  d=$T/aar/$(basename "$a" .aar); rm -rf "$d"; mkdir -p "$d"; unzip -qo "$a" classes.jar 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
  # support-v4 (the Facebook SDK's) replaces no class that another library gives, e.g. androidx.media's
  # android.support.v4.media
  ow=-o; [ "$(basename "$d")" = support-v4 ] && ow=-n
  [ -f "$d/classes.jar" ] && unzip -q $ow "$d/classes.jar" -d $T/classes -x "META-INF/*" 2>/dev/null || true
  # support-compat's resources clash with androidx.core's; the percent layout uses only its classes
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && [ "$(basename "$d")" != support-compat ]; then
    # aapt 1 reads <item type="id"/> where AAR files write <id/>
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages "$extra" -F $T/resources.ap_
m=src/main/AndroidManifest.xml
cat > $T/generated-sources/r/${P//.//}/BuildConfig.java <<J
package $P;
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "$P";
  public static final int VERSION_CODE = $(sed -n 's/.*android:versionCode="\([0-9]*\)".*/\1/p' $m | head -1);
  public static final String VERSION_NAME = "$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' $m | head -1)";
}
J
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/$m
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/src/main/assets
android_custom_package=$P
P
