#!/usr/bin/env bash
# Installs MariaDB from Debian's packages when it is missing, starts it on localhost and creates
# the database and user of the default config.yml. Running it again does no harm.
set -euo pipefail
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  nohup mariadbd --user=mysql --bind-address=127.0.0.1 >/tmp/mariadb.log 2>&1 &
  for _ in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS minecraft;
  CREATE USER IF NOT EXISTS 'minecraft'@'localhost' IDENTIFIED BY 'minecraft';
  GRANT ALL ON minecraft.* TO 'minecraft'@'localhost';"
