#!/usr/bin/env bash
# Starts MORANGE in MicroEmulator's window on $DISPLAY, as a user runs it: builds if needed, starts the
# stand-in server (stubs/server) on the port of the JAD's SvrI when it is built, then the emulator with the
# JAD's properties. Exit in the program ends the emulator (and the server with it).
set -euo pipefail
cd "$(dirname "$0")"
JAD=src/main/resources/morange.jad
if [ ! -f target/cp.txt ] || [ -n "$(find src stubs pom.xml -newer target/cp.txt -print -quit)" ]; then
  mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
fi
CP="target/classes:$(cat target/cp.txt)"
if [ -f target/classes/server/StandInServer.class ]; then
  PORT=$(sed -n 's|^SvrI: *socket://127\.0\.0\.1:\([0-9]*\).*|\1|p' "$JAD")
  java -cp "$CP" server.StandInServer "$PORT" stubs/server/users.txt &
  SERVER=$!
  trap 'kill $SERVER' EXIT
fi
# the phone's address book (PIM stand-in) and SMS (SMS stand-in: sent messages become files in target/sms; a file
# put into target/sms-in, number then text, comes in on the JAD's PushRegPort)
mkdir -p target/sms-in
PHONE="-Dmicroedition.pim.version=1.0 -Dmorange.pim.file=stubs/phone/contacts.txt -Dmorange.sms.dir=target/sms -Dmorange.sms.in=target/sms-in"
# the phone's files: MicroEmulator's JSR-75 FileConnection (microemu-jsr-75) over ~/.microemulator/filesystem, whose
# folders (c/ and e/ made at the first start) are the roots; the camera (stubs' MMAPI Manager) snaps stubs/camera's pictures
FILES="--impl org.microemu.cldc.file.FileSystem"
CAMERA="-Dsupports.video.capture=true -Dcamera.dir=stubs/camera"
java $PHONE $CAMERA -cp "$CP" org.microemu.app.Main --quit $FILES --propertiesjad "$JAD" Main.MORANGE
