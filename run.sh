#!/bin/sh
# Builds the program, starts the stand-in online server on this machine and opens the game in
# MicroEmulator at 352 x 416 with the application descriptor. Saved games stay in target/emuhome.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp target/classes OnlineServer 8080 &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Duser.home=target/emuhome -cp "$(cat target/cp.txt):target/classes" org.microemu.app.Main \
    --resizableDevice 352 416 --propertiesjad src/main/resources/GameMidlet.jad GameMidlet
