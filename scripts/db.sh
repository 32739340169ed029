#!/usr/bin/env bash
# MariaDB for the help desk: installs it from Debian when missing, starts mariadbd on 127.0.0.1 without systemd,
# creates the database (DB_NAME, default helpdesk) and its user and loads src/main/resources/schema.sql.
# Usage: scripts/db.sh start|stop
set -euo pipefail
DB_DIR=${DB_DIR:-/tmp/helpdesk-db}
SOCK=$DB_DIR/mysqld.sock
DB_NAME=${DB_NAME:-helpdesk}
ROOT=$(cd "$(dirname "$0")/.." && pwd)
case "${1:-start}" in
start)
  if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
  fi
  if ! mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1; then
    if [ ! -d "$DB_DIR/data/mysql" ]; then
      mkdir -p "$DB_DIR"
      mariadb-install-db --user=root --datadir="$DB_DIR/data" --auth-root-authentication-method=normal \
        --skip-test-db >"$DB_DIR/install.log" 2>&1
    fi
    /usr/sbin/mariadbd --no-defaults --user=root --datadir="$DB_DIR/data" --socket="$SOCK" --port=3306 \
      --bind-address=127.0.0.1 --pid-file="$DB_DIR/mysqld.pid" --log-error="$DB_DIR/error.log" &
    for i in $(seq 1 60); do mariadb-admin --socket="$SOCK" -uroot ping >/dev/null 2>&1 && break; sleep 0.5; done
  fi
  mariadb --socket="$SOCK" -uroot -e "CREATE DATABASE IF NOT EXISTS $DB_NAME CHARACTER SET utf8mb4;
    CREATE USER IF NOT EXISTS 'helpdesk'@'localhost' IDENTIFIED BY 'helpdesk';
    CREATE USER IF NOT EXISTS 'helpdesk'@'127.0.0.1' IDENTIFIED BY 'helpdesk';
    GRANT ALL PRIVILEGES ON $DB_NAME.* TO 'helpdesk'@'localhost';
    GRANT ALL PRIVILEGES ON $DB_NAME.* TO 'helpdesk'@'127.0.0.1';"
  mariadb --socket="$SOCK" -uroot "$DB_NAME" < "$ROOT/src/main/resources/schema.sql"
  ;;
stop)
  mariadb-admin --socket="$SOCK" -uroot shutdown
  ;;
esac
