#!/bin/sh
# Builds the game, starts the stand-in game server (stubs/server) at the descriptor's server URL,
# then the game in the MicroEmulator window; when the game ends, the server stops too. A machine
# with no display runs it under xvfb-run: xvfb-run ./run.sh
# Give --no-meeting for an account that has joined no meeting.
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
URL=$(sed -n 's/^DigitalRed-Define-4: *//p' swimrace.jad | tr -d '\r')
java -cp "$CP" server.GameServer "$URL" "$@" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT INT TERM
java -cp "$CP" org.microemu.app.Main --appclassloader system GameAppBase --propertiesjad swimrace.jad --quit
