#!/bin/sh
# Builds the game and starts it in the MicroEmulator window. A machine with no display runs it
# under xvfb-run: xvfb-run ./run.sh
set -e
cd "$(dirname "$0")"
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java -cp "target/classes:$(cat target/classpath.txt)" org.microemu.app.Main \
    --appclassloader system GameAppBase --propertiesjad swimrace.jad --quit
