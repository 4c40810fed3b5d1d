#!/bin/bash
# Lays out an install under target/lighty/ with the stand-ins of stubs/ and starts the launcher there.
# Run after mvn -B package.
set -e
cd "$(dirname "$0")/.."
app=target/lighty/app
mkdir -p $app/Lighty/lib $app/log $app/ini
cp -rp stubs/runtime target/lighty/
if [ ! -f $app/Lighty/Lighty-app.jar ]; then
    javac -d target/lighty/classes stubs/LightyApp.java
    jar cfe $app/Lighty/Lighty-app.jar LightyApp -C target/lighty/classes .
fi
[ -f $app/ini/properties.ini ] || cp ini/properties.ini $app/ini/
cd $app
java -jar ../../lighty-launcher-1.0.jar
