#!/usr/bin/env bash
# Makes AAR dependencies usable in a plain Maven build. exec-maven-plugin runs it in generate-sources,
# after maven-dependency-plugin copied the AARs (initialize) to target/aar-main (compile/runtime scope)
# and target/aar-test (test scope).
#  1. unzips every AAR to target/aar/<groupId>.<artifactId>/
#  2. unzips its classes.jar (and libs/*.jar) into target/classes (test AARs: target/test-classes):
#     the one class-path entry that kotlinc, javac and surefire all read
#  3. rewrites the aapt2-only constructs in the AARs' res/ that the old (API 29) aapt rejects
#  4. runs aapt once over the app's res/ and every AAR's res/:
#     - R.java for the app's package (every resource, final ids)
#     - R.java for each library package whose AAR has a non-empty R.txt, with only the names in that R.txt
#     - target/resources.ap_ (binary resources + manifest), read by Robolectric via android_resource_apk
# usage: aar-resources.sh BUILD_DIR MANIFEST APP_RES_DIR FRAMEWORK_RES_APK [ASSETS_DIR]
set -euo pipefail
shopt -s nullglob
build=$1 manifest=$2 app_res=$3 framework=$4 assets=${5:-}

out="$build/aar"
gen="$build/generated-sources/r"
apk="$build/resources.ap_"

# Nothing to do when the AARs, the app's res/ and manifest and the arguments are as at the last run
inputs=$({ echo "$*"; find "$build/aar-main" "$build/aar-test" "$app_res" "$manifest" ${assets:+"$assets"} -type f -printf '%p %s %T@\n' 2>/dev/null | sort || true; } | md5sum)
if [ -f "$out/inputs.md5" ] && [ "$(cat "$out/inputs.md5")" = "$inputs" ] && [ -f "$apk" ] && [ -d "$gen" ] && [ -d "$build/classes/androidx" ]; then
  echo "aar-resources: up to date"
  exit 0
fi
# Start from empty class folders: classes of an AAR version no longer used must not linger there.
# (generate-sources runs before resources are copied and sources compiled, so nothing of this build is lost)
rm -rf "$out" "$gen" "$build/classes" "$build/test-classes"
mkdir -p "$out" "$gen" "$build/classes" "$build/test-classes"

unpack() {  # unpack AAR_FILE CLASSES_DIR; sets $dir
  local aar=$1 classes=$2 jar
  dir="$out/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
  done
  rm -f "$classes/META-INF/MANIFEST.MF"
}

package_of() {  # the package attribute of an AAR's AndroidManifest.xml
  sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -n 1
}

for aar in "$build"/aar-test/*.aar; do
  # the copy of the test scope holds the main AARs too: those go to target/classes below
  [ -e "$build/aar-main/${aar##*/}" ] && continue
  unpack "$aar" "$build/test-classes"
done

res_args=()
packages=()
declare -A rtxt   # library package -> the R.txt files of the AARs that use it
for aar in "$build"/aar-main/*.aar; do
  unpack "$aar" "$build/classes"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # values: <id name="x"/>                              -> <item type="id" name="x"/>
    #         <attr format="float" name="android:alpha"/> -> <attr name="android:alpha"/>  (no re-typing framework attrs)
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
    # layouts etc.: "@id/x" used above the view that declares "@+id/x" -> "@+id/x"
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(package_of "$dir")
    [ -n "${rtxt[$pkg]:-}" ] || packages+=("$pkg")
    rtxt[$pkg]="${rtxt[$pkg]:-} $dir/R.txt"
  fi
done

# The app's res/ comes first and wins; aapt treats each later -S as an overlay (--auto-add-overlay: overlays may add names).
aapt_args=(package -f -m --auto-add-overlay -M "$manifest" -I "$framework" -S "$app_res" "${res_args[@]}" -J "$gen" -F "$apk")
if [ -n "$assets" ] && [ -d "$assets" ]; then aapt_args+=(-A "$assets"); fi
aapt "${aapt_args[@]}" --output-text-symbols "$out"   # writes $out/R.txt: every symbol with its final id
for pkg in "${packages[@]}"; do
  mkdir -p "$gen/${pkg//.//}"
  # shellcheck disable=SC2086
  cat ${rtxt[$pkg]} |
  awk -v pkg="$pkg" '
    NR == FNR { want[$2 " " $3] = 1; next }
    ($2 " " $3) in want {
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " substr($0, index($0, $4)) ";\n"
    }
    END {
      printf "package %s;\n\npublic final class R {\n  private R() {}\n", pkg
      for (t in body) printf "  public static final class %s {\n    private %s() {}\n%s  }\n", t, t, body[t]
      print "}"
    }' - "$out/R.txt" > "$gen/${pkg//.//}/R.java"
done
echo "$inputs" > "$out/inputs.md5"
echo "aar-resources: $(ls "$build"/aar-main/*.aar | wc -l) AARs ($((${#res_args[@]} / 2)) with res), R for the app and ${#packages[@]} library packages"
