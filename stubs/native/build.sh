#!/bin/bash
# Builds the JNI stand-in libraries (see each .c file's header) into the folder given as $1.
# usage: bash stubs/native/build.sh target/native
set -e
out=${1:?usage: build.sh OUTDIR}
src=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$out"
for c in "$src"/*.c; do
	lib=$(basename "$c" .c)
	gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/lib$lib.so" "$c"
done
