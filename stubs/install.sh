#!/usr/bin/env bash
# Builds the stand-ins of the native libraries with gcc, against the JNI headers of the JDK whose
# javac is on the PATH, and installs them where MarsCDPAPI and Vtl load them:
# /usr/msa/amd64 on a 64-bit JVM, /usr/msa otherwise. It needs write access to /usr/msa.
set -euo pipefail
cd "$(dirname "$0")"
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
dir=/usr/msa
if java -XshowSettings:properties -version 2>&1 | grep -q 'sun.arch.data.model = 64'; then
    dir=/usr/msa/amd64
fi
mkdir -p "$dir"
build() {
    gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$dir/$1" "$2"
    echo "installed $dir/$1"
}
build libMarsCDPAPI.so cdpapi/MarsCDPAPI.c
build libvtljni.so vtl/vtljni.c
