#!/usr/bin/env bash
# compile: the library's native part (src/main/c) into target/native/libUCMAP.so with the machine's gcc.
set -e
target="$1"
jdk="$2"
base="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$target/native/libUCMAP.so" "$base"/src/main/c/*.c -lm
