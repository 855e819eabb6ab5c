#!/bin/sh
# Starts a program in MicroEmulator's window: ./run.sh GameApp.jad | LoaderScreen.jad | GameRoot.jad
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:build-classpath -Dmdep.outputFile=target/cp.txt
exec java -cp "target/classes:$(cat target/cp.txt)" org.microemu.app.Main \
    --appclassloader system --resizableDevice 240 320 shell.core.Main --propertiesjad "$1"
