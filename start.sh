#!/bin/bash
# Starts the app under Robolectric (its host here) from its launcher MainActivity, with the stand-ins of
# stubs/ running; prints what the screen shows (the Compose semantics tree) and writes target/launch.png.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/license-server/license_server.py > /tmp/talsaria-license.log 2>&1 &
licence=$!
trap 'kill $licence' EXIT
bash stubs/computer/netns.sh start
mvn -B -q test -Dtest=LaunchShot -Dsurefire.failIfNoSpecifiedTests=false
