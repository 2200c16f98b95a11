#!/usr/bin/env bash
# Starts the vendor-server stand-in: MariaDB on 127.0.0.1:3306 with database TNE from stubs/vendor-db.sql.
# The program reaches it with -DTNE.dbHost=127.0.0.1:3306.
set -e
if ! mysqladmin ping >/dev/null 2>&1; then
  [ -d /var/lib/mysql/mysql ] || mysql_install_db --user=mysql >/dev/null
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
  (mysqld_safe --bind-address=127.0.0.1 --port=3306 >/dev/null 2>&1 &)
  for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mysql < "$(dirname "$0")/vendor-db.sql"
