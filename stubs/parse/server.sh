#!/usr/bin/env bash
# STAND-IN server for the app's Parse screens: the npm package parse-server (pinned in package.json and
# its lockfile) on 127.0.0.1:1337, over a PostgreSQL cluster of its own on 127.0.0.1:55432 (data in
# /tmp/cacomic-parse, never the machine's own cluster). "start" installs the package when needed, starts
# both with an empty database and waits for /parse/health; "stop" stops both.
set -euo pipefail
cd "$(dirname "$0")"
RUN=/tmp/cacomic-parse
DATA=$RUN/pg
PGPORT=55432
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
psql_() { as_postgres "$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtc "$1"; }

stop() {
    if [ -f "$RUN/parse.pid" ]; then
        kill "$(cat "$RUN/parse.pid")" 2>/dev/null || true
        rm -f "$RUN/parse.pid"
    fi
    if [ -f "$DATA/PG_VERSION" ] && as_postgres "$PGBIN/pg_ctl" -D "$DATA" status >/dev/null 2>&1; then
        as_postgres "$PGBIN/pg_ctl" -D "$DATA" -m fast -w stop >/dev/null
    fi
}

start() {
    [ -d node_modules/parse-server ] || npm ci --omit=optional --no-audit --no-fund >/dev/null
    stop
    mkdir -p "$DATA"
    [ "$(id -u)" = 0 ] && chown postgres "$RUN" "$DATA"
    [ -f "$DATA/PG_VERSION" ] || as_postgres "$PGBIN/initdb" -D "$DATA" -A trust -U postgres >/dev/null
    as_postgres "$PGBIN/pg_ctl" -D "$DATA" -l "$RUN/pg.log" -w \
        -o "-p $PGPORT -h 127.0.0.1 -k $RUN" start >/dev/null
    psql_ "DROP DATABASE IF EXISTS cacomic" 2>/dev/null
    psql_ "CREATE DATABASE cacomic"
    rm -rf files
    nohup node node_modules/parse-server/bin/parse-server config.json </dev/null >"$RUN/parse.log" 2>&1 &
    echo $! >"$RUN/parse.pid"
    for _ in $(seq 1 120); do
        if curl -fs http://127.0.0.1:1337/parse/health >/dev/null; then return 0; fi
        sleep 0.5
    done
    echo "parse-server did not start; see $RUN/parse.log" >&2
    exit 1
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
