#!/usr/bin/env bash
# Passo di build (generate-sources): scompatta gli AAR che Maven ha copiato in target/aars,
# ne mette le classi in target/classes, poi Debian's aapt compila manifest, res e assets dell'app
# con le res degli AAR in target/resources.ap_ (letto da Robolectric) e i loro R in target/classes.
# L'R dell'app resta quello di src/main/java (id fissati da res/values/public.xml).
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf "$T/aar" "$T/gen-r"
mkdir -p "$T/aar" "$T/gen-r" "$T/classes"
pacchetti=()
risorse=()
for aar in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt 10 non legge <id name="x"/> ne' l'attributo android:lStar (API 31).
    find "$d/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)" */>#<item name="\1" type="id"/>#g' \
      -e '/<attr name="android:lStar" *\/>/d' {} +
    risorse+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pacchetti+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${risorse[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pacchetti[*]}")" \
  -m -J "$T/gen-r" --output-text-symbols "$T/gen-r" -F "$T/resources.ap_"
rm "$T/gen-r/it/dortalin/nasosanlog/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen-r" -name R.java)
