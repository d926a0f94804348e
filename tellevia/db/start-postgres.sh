#!/bin/sh
# Starts the PostgreSQL server that tellevia uses, on localhost's default port, with the role
# and the database that src/main/resources/tellevia.properties names and the tables of
# tellevia.sql. Installs Debian's postgresql package where it is missing. Running it again does
# no harm.
set -e
here=$(cd "$(dirname "$0")" && pwd)
prop() { sed -n "s/^$1=//p" "$here/../src/main/resources/tellevia.properties"; }
name=$(prop tellevia.db.name)
user=$(prop tellevia.db.uid)
pass=$(prop tellevia.db.pass)
data=/var/tmp/tellevia-pgdata

if ! ls /usr/lib/postgresql/*/bin/pg_ctl >/dev/null 2>&1; then
    apt-get update -q
    DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)

# The server refuses to run as root, so root runs it as the postgres user.
as_owner() {
    if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

if [ ! -f "$data/PG_VERSION" ]; then
    mkdir -p "$data"
    if [ "$(id -u)" = 0 ]; then chown postgres "$data"; fi
    as_owner "$bin/initdb" -D "$data" -U postgres \
        --auth-local=trust --auth-host=scram-sha-256 >/dev/null
fi
if ! as_owner "$bin/pg_ctl" -D "$data" status >/dev/null; then
    as_owner "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
        -o "-c listen_addresses=localhost -k $data" start
fi

as_owner "$bin/psql" -h "$data" -U postgres -q -v ON_ERROR_STOP=1 \
    -v user="$user" -v pass="$pass" -v name="$name" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'pass')
    WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'name', :'user')
    WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = :'name') \gexec
SQL
export PGOPTIONS='-c client_min_messages=warning'
as_owner "$bin/psql" -h "$data" -U "$user" -d "$name" -q -v ON_ERROR_STOP=1 \
    < "$here/tellevia.sql"
