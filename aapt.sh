# Run from target/ by the build: unpacks the AARs that copy-dependencies put in aar/ onto the class paths,
# makes R and resources.ap_ with Debian's aapt, and tells Robolectric where they are.
set -e
base=$(cd .. && pwd)
rm -rf aar-x generated-sources/r
mkdir -p aar-x classes test-classes/com/android/tools generated-sources/r
res=''
for a in aar/*.aar; do
  n=aar-x/$(basename "$a" .aar); mkdir -p "$n"; (cd "$n" && jar xf "../../$a")
  case $a in aar/androidx.test.*) out=test-classes;; *) out=classes;; esac
  for j in "$n"/classes.jar "$n"/libs/*.jar; do if [ -f "$j" ]; then (cd $out && jar xf "../$j"); fi; done
  if [ -d "$n/res" ]; then res="$res -S $n/res"; fi
done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  --extra-packages android.support.compat:android.support.coordinatorlayout:android.support.v7.appcompat \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.almevik.hangliantongguan\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
