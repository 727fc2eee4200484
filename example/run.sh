#!/usr/bin/env bash
# Runs both ends of a voice call against the signalling stand-in, on loopback only.
# Usage: bash example/run.sh [apiPort wsPort]   (without them the system picks two free ports)
set -euo pipefail
cd "$(dirname "$0")/.."

APP_ID=EXAMPLE_APP
LIMIT=120
work=$(mktemp -d)
server_pid=
tail_pid=
pids=()

cleanup() {
    for pid in "${pids[@]}" $tail_pid $server_pid; do
        kill "$pid" 2>/dev/null || true
    done
    wait 2>/dev/null || true
    rm -rf "$work"
}
trap cleanup EXIT

build() {   # runs mvn quietly, showing its output only when it fails
    mvn -B -q "$@" > "$work/build.log" 2>&1 || { cat "$work/build.log" >&2; return 1; }
}
echo "Building..."
build install -DskipTests
build -f stubs/server dependency:build-classpath -Dmdep.outputFile="$work/server.cp"
build -f example dependency:build-classpath -Dmdep.outputFile="$work/example.cp"
server_cp="stubs/server/target/classes:$(cat "$work/server.cp")"
example_cp="example/target/classes:example/target/monitor/classes.jar:$(cat "$work/example.cp")"

wait_for() {   # wait_for PID FILE TEXT: until FILE holds TEXT, while PID runs, at most 60 s
    for _ in $(seq 600); do
        grep -q "$3" "$2" 2>/dev/null && return 0
        kill -0 "$1" 2>/dev/null || break
        sleep 0.1
    done
    echo "Gave up waiting for '$3'" >&2
    cat "$2" "${2%.log}.err" >&2 2>/dev/null || true
    return 1
}

# Port 0 lets the system pick a free port; the stand-in prints the ones it got.
java -cp "$server_cp" com.sendbird.call.server.SignallingServer "${1:-0}" "${2:-0}" "$APP_ID" \
    > "$work/server.log" 2>&1 &
server_pid=$!
wait_for $server_pid "$work/server.log" "Signalling stand-in"
sed 's/^/[server] /' "$work/server.log"
api_port=$(sed -n 's|.*API http://127.0.0.1:\([0-9]*\).*|\1|p' "$work/server.log")
ws_port=$(sed -n 's|.*socket ws://127.0.0.1:\([0-9]*\).*|\1|p' "$work/server.log")

# Both ends write to files; one tail shows their lines as they come.
touch "$work/callee.log" "$work/caller.log"
tail -q -n +1 -F "$work/callee.log" "$work/caller.log" &
tail_pid=$!

run_end() {   # run_end ROLE: one end of the call
    java -cp "$example_cp" -Drobolectric.usePreinstrumentedJars=false -Drole="$1" -DappId="$APP_ID" \
        -DapiHost="http://127.0.0.1:$api_port" -DwsHost="ws://127.0.0.1:$ws_port" \
        com.example.call.CallExample > "$work/$1.log" 2> "$work/$1.err" &
    pids+=($!)
}

run_end callee
wait_for "${pids[0]}" "$work/callee.log" "waiting for a call"
run_end caller

status=0
deadline=$((SECONDS + LIMIT))
for pid in "${pids[@]}"; do
    while kill -0 "$pid" 2>/dev/null && [ $SECONDS -lt $deadline ]; do sleep 0.2; done
    if kill -0 "$pid" 2>/dev/null; then
        echo "Timed out after $LIMIT s" >&2
        status=1
    elif ! wait "$pid"; then
        status=1
    fi
done
sleep 0.5   # lets tail show the last lines
if [ $status -ne 0 ]; then
    for role in callee caller; do
        if [ -s "$work/$role.err" ]; then echo "--- $role stderr" >&2; cat "$work/$role.err" >&2; fi
    done
fi
echo "Stopping the stand-in"
exit $status
