#!/usr/bin/env bash
# Starts the stand-in for a MongoDB server (stubs/src/t3/stubs/MongoStandIn.java, in memory, on
# 127.0.0.1); not part of the program.
# Usage: stubs/run-server.sh [port] [db.collection=file.json ...]
# Without arguments: port 27017 with stubs/sample-data.json loaded into sample.people.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
out="$root/target/stubs"
mkdir -p "$out/classes"
# The server's libraries are test-scoped in pom.xml.
mvn -q -B -f "$root/pom.xml" dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$out/classpath.txt" >/dev/null
cp="$(cat "$out/classpath.txt")"
# Only the stand-in is compiled, so it starts while the rest of the tree does not build.
javac -nowarn -d "$out/classes" -cp "$cp" "$root/stubs/src/t3/stubs/MongoStandIn.java"
if [ $# -eq 0 ]; then
    set -- 27017 "sample.people=$root/stubs/sample-data.json"
fi
exec java -Djava.util.Arrays.useLegacyMergeSort=true -cp "$out/classes:$cp" t3.stubs.MongoStandIn "$@"
