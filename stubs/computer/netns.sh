#!/bin/bash
# Stand-in network for the computer stand-in: the app accepts only private IPv4 computers, so this
# creates a network namespace joined to the host by a veth pair (host 10.213.0.1/24, namespace
# 10.213.0.2/24) and starts stubs/computer/backup_computer.py inside it, bound to 10.213.0.2.
# Needs root (ip netns). Idempotent. Prints data=<its data dir>, then the address:port as its last line.
# Usage: bash stubs/computer/netns.sh [start|stop]
# Env: COMPUTER_PORT (8765), COMPUTER_DATA_DIR (/tmp/talsaria-computer).
set -euo pipefail
NS=talsaria-computer
HOST_IF=tlsr-host
NS_IF=tlsr-ns
HOST_IP=10.213.0.1
NS_IP=10.213.0.2
PORT=${COMPUTER_PORT:-8765}
DATA=${COMPUTER_DATA_DIR:-/tmp/talsaria-computer}
DIR=$(cd "$(dirname "$0")" && pwd)
RUN=/run/talsaria-computer   # pid and data dir of the running stand-in

up() {
  python3 - "$NS_IP" "$PORT" <<'PY'
import sys, urllib.request
try:
    urllib.request.urlopen(f"http://{sys.argv[1]}:{sys.argv[2]}/api/node-info", timeout=1).read()
except Exception:
    sys.exit(1)
PY
}

case "${1:-start}" in
  start)
    [[ " $(ip netns list | cut -d" " -f1 | tr "\n" " ") " == *" $NS "* ]] || ip netns add "$NS"
    ip link show "$HOST_IF" >/dev/null 2>&1 || ip link add "$HOST_IF" type veth peer name "$NS_IF" netns "$NS"
    [[ "$(ip -4 addr show dev "$HOST_IF")" == *"inet $HOST_IP/24"* ]] || ip addr add "$HOST_IP/24" dev "$HOST_IF"
    ip link set "$HOST_IF" up
    [[ "$(ip -n "$NS" -4 addr show dev "$NS_IF")" == *"inet $NS_IP/24"* ]] || ip -n "$NS" addr add "$NS_IP/24" dev "$NS_IF"
    ip -n "$NS" link set lo up
    ip -n "$NS" link set "$NS_IF" up
    if ! up; then
      mkdir -p "$DATA"
      ip netns exec "$NS" setsid python3 "$DIR/backup_computer.py" --host "$NS_IP" --port "$PORT" --data "$DATA" \
        >"$DATA.log" 2>&1 < /dev/null &
      echo $! >"$RUN.pid"
      echo "$DATA" >"$RUN.data"
      for _ in $(seq 50); do up && break; sleep 0.2; done
      up || { echo "computer stand-in did not start, see $DATA.log" >&2; exit 1; }
    fi
    echo "data=$(cat "$RUN.data")"
    echo "$NS_IP:$PORT"
    ;;
  stop)
    [ -f "$RUN.pid" ] && kill "$(cat "$RUN.pid")" 2>/dev/null || true
    rm -f "$RUN.pid" "$RUN.data"
    ip link del "$HOST_IF" 2>/dev/null || true
    ip netns del "$NS" 2>/dev/null || true
    ;;
  *) echo "usage: $0 [start|stop]" >&2; exit 2 ;;
esac
