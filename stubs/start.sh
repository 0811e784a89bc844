#!/usr/bin/env bash
# Builds the plug-in and the stand-ins, then starts the licence server stand-in and the stand-in
# server on the folder given (default: server/), with the plug-in in its plugins/.
# Extra arguments go to the server (--dimensions keeps the End in world/dimensions/minecraft/the_end).
set -euo pipefail
cd "$(dirname "$0")/.."
folder=${1:-server}
shift || true
mvn -q -f stubs/pom.xml install
mvn -q package -DskipTests
mkdir -p "$folder/plugins"
cp target/EndResetScheduler.jar "$folder/plugins/"
cp=stubs/bukkit/target/bukkit-standin-1.0.jar:$HOME/.m2/repository/org/yaml/snakeyaml/2.2/snakeyaml-2.2.jar
port=${LICENSE_PORT:-8765}
java -cp "$cp" standin.LicenseServer "$port" > "$folder/license-server.log" 2>&1 &
trap 'kill $! 2>/dev/null' EXIT
sleep 1
java -Dendreset.license-server="http://127.0.0.1:$port/" -cp "$cp" standin.Host "$folder" "$@"
