#!/usr/bin/env bash
# Team helper (not part of the build): compiles the given files with javac, no annotation
# processing, against the class path Maven prepared, into a private temp dir; prints errors only.
base=/work/main
out=$(mktemp -d)
javac -nowarn -proc:none -encoding UTF-8 -source 8 -target 8 -d "$out" \
  -cp "$base/target/classes:$(cat $base/target/classpath.txt)" \
  -sourcepath "$base/src/main/java:$base/stubs/java:$base/target/generated-sources/r" \
  -Xmaxerrs 500 "$@" 2>&1 | grep -v '^Note:\|^warning:\|^1 warning'
rm -rf "$out"
