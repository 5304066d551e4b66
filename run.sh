#!/usr/bin/env bash
# Starts the app under Robolectric, its Android host here, with the stand-ins of stubs/ on loopback.
# bash run.sh           -> main screen (RvMainActivity), PNG in target/principal.png
# bash run.sh consola   -> the console (MainActivity), PNG in target/consola.png
cd "$(dirname "$0")" && mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dscreen="${1:-principal}"
