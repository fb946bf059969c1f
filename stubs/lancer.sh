#!/usr/bin/env bash
# Prépare un dossier d'application sous target/app (jre : lien vers le JDK qui tourne ; run.jar : le bouchon Run.java)
# puis y lance target/launcher.jar avec les arguments du script. Un run-new.jar posé là à la main est gardé.
set -e
racine=$(cd "$(dirname "$0")/.." && pwd)
dossier="$racine/target/app"
java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
mkdir -p "$dossier" "$racine/target/stub-classes"
"$java_home/bin/javac" -d "$racine/target/stub-classes" "$racine/stubs/Run.java"
"$java_home/bin/jar" cfe "$dossier/run.jar" Run -C "$racine/target/stub-classes" .
ln -sfn "$java_home" "$dossier/jre"
rm -f "$dossier/run-lancement.txt"
cd "$dossier"
exec "$java_home/bin/java" -jar "$racine/target/launcher.jar" "$@"
