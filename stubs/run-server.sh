#!/usr/bin/env bash
# Stand-in run script: builds the plug-in and the Paper stand-in, puts the plug-in into
# <folder>/plugins and starts the stand-in server there (the folder is its working directory),
# with the stand-in web service on 127.0.0.1:8765 serving <folder>/web.
# A new folder starts as a copy of stubs/example. Usage: bash stubs/run-server.sh [folder]
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
folder=${1:-server}
(cd "$root" && mvn -B -q package -DskipTests)
[ -d "$folder" ] || cp -r "$root/stubs/example" "$folder"
mkdir -p "$folder/plugins"
cp "$root"/plugin/target/ServerDoctor-*.jar "$folder/plugins/"
cd "$folder"
java -cp "$root/stubs/target/paper-stand-in-all.jar" standin.WebStandIn 8765 web &
web=$!
trap 'kill $web 2>/dev/null || true' EXIT
java -jar "$root/stubs/target/paper-stand-in-all.jar"
