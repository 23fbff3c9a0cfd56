#!/usr/bin/env bash
# Starts VMetronome in MicroEmulator's window, with the web stand-in running beside it.
set -euo pipefail
cd "$(dirname "$0")"

command -v mvn >/dev/null || { apt-get update && apt-get install -y maven; }
command -v java >/dev/null || { apt-get update && apt-get install -y openjdk-17-jdk-headless; }

# Build when there is no build yet or a source is newer than it.
stamp=target/classpath.txt
if [ ! -f "$stamp" ] || [ -n "$(find pom.xml src stubs -newer "$stamp" -print -quit)" ]; then
  mvn -B -q -DskipTests test-compile
  mvn -B -q dependency:build-classpath -DincludeScope=provided -Dmdep.outputFile="$stamp"
fi
cp="target/classes:target/test-classes:$(cat "$stamp")"

run=()
if [ -z "${DISPLAY:-}" ]; then
  command -v xvfb-run >/dev/null || { apt-get update && apt-get install -y xvfb; }
  run=(xvfb-run -a -s "-screen 0 1024x768x24")
fi

# The web stand-in (sequence store and update descriptor) on a free port.
java -cp target/test-classes web.WebStandIn 0 VMetronome.jad > target/web.log 2>&1 &
web_pid=$!
trap 'kill "$web_pid" 2>/dev/null || true' EXIT
for _ in $(seq 50); do
  port=$(head -n 1 target/web.log)
  [ -n "$port" ] && break
  sleep 0.1
done
[ -n "$port" ] || { echo "web stand-in did not start:"; cat target/web.log; exit 1; }
echo "web stand-in on 127.0.0.1:$port"

"${run[@]}" java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" -cp "$cp" \
  org.microemu.app.Main --appclassloader system --propertiesjad VMetronome.jad \
  com.fenvefen.vmetronome.VMetronome
