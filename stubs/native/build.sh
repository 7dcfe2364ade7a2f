#!/bin/sh
# Builds the tun2socks stand-in into target/native/ and puts the UDP client stand-in beside it.
# Run from the project root.
set -e
if [ -z "$JAVA_HOME" ]; then
    JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
fi
mkdir -p target/native
gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o target/native/libtun2socks.so stubs/native/tun2socks.c -lpthread
cp stubs/native/libhysteria.so target/native/libhysteria.so
chmod +x target/native/libhysteria.so
