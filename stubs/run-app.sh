#!/usr/bin/env bash
# Starts the app the way a phone would, under Robolectric: the stub API server (api_server.py) on
# 127.0.0.1 and the device stand-in (DeviceStandIn) reading commands from SCRIPT or standard input.
#   bash stubs/run-app.sh [SCRIPT] [-- api_server.py options]
# Without server options the stub queues stubs/messages.json and offers no update.
set -euo pipefail
cd "$(dirname "$0")/.."
script=""
if [ $# -gt 0 ] && [ "$1" != "--" ]; then script=$(realpath "$1"); shift; fi
[ "${1:-}" = "--" ] && shift
server_args=("$@")
[ ${#server_args[@]} -eq 0 ] && server_args=(--messages stubs/messages.json)

mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
python3 stubs/api_server.py "${server_args[@]}" &
server=$!
trap 'kill $server 2>/dev/null' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false -Ddevice.script="$script" \
    -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore com.calvemex.app.device.DeviceStandIn
