#!/usr/bin/env bash
# Builds the library and runs its tests: bash scripts/test.sh [extra Maven arguments]
# Starts a throwaway PostgreSQL and etcd on free loopback ports for the tests, and stops them at the end.
set -euo pipefail
cd "$(dirname "$0")/.."

WORK=$(mktemp -d /tmp/storage-test.XXXXXX)
chmod 755 "$WORK"
PG_BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
free_port() { python3 -c 'import socket; s=socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])'; }

cleanup() {
    [ -n "${ETCD_PID:-}" ] && kill "$ETCD_PID" 2>/dev/null && wait "$ETCD_PID" 2>/dev/null || true
    [ -f "$WORK/pg/postmaster.pid" ] && runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$WORK/pg" -m immediate stop >/dev/null || true
    rm -rf "$WORK"
}
trap cleanup EXIT

PG_PORT=$(free_port)
mkdir "$WORK/pg" && chown postgres "$WORK/pg"
runuser -u postgres -- "$PG_BIN/initdb" -D "$WORK/pg" -U postgres -A trust >/dev/null
runuser -u postgres -- "$PG_BIN/pg_ctl" -D "$WORK/pg" -l "$WORK/pg/server.log" -w \
    -o "-p $PG_PORT -k $WORK/pg -c listen_addresses=127.0.0.1" start >/dev/null

ETCD_PORT=$(free_port)
ETCD_PEER_PORT=$(free_port)
[ "$(uname -m)" = aarch64 ] && export ETCD_UNSUPPORTED_ARCH=arm64
etcd --data-dir "$WORK/etcd" --name default \
    --listen-client-urls "http://127.0.0.1:$ETCD_PORT" --advertise-client-urls "http://127.0.0.1:$ETCD_PORT" \
    --listen-peer-urls "http://127.0.0.1:$ETCD_PEER_PORT" --initial-advertise-peer-urls "http://127.0.0.1:$ETCD_PEER_PORT" \
    --initial-cluster "default=http://127.0.0.1:$ETCD_PEER_PORT" >"$WORK/etcd.log" 2>&1 &
ETCD_PID=$!
python3 - "$ETCD_PORT" <<'PY'
import sys, time, urllib.request
for _ in range(100):
    try:
        urllib.request.urlopen(f"http://127.0.0.1:{sys.argv[1]}/health", timeout=1)
        sys.exit(0)
    except OSError:
        time.sleep(0.2)
sys.exit("etcd did not start")
PY

MVN_ARGS=(
    -Dtest.etcd.endpoint="http://127.0.0.1:$ETCD_PORT"
    -Djfrog.db-infra.db.host=127.0.0.1
    -Djfrog.db-infra.db.port="$PG_PORT"
    -Djfrog.db-infra.db.username=postgres
    -Djfrog.db-infra.db.password=postgres
)

mvn -B verify "${MVN_ARGS[@]}" "$@"
