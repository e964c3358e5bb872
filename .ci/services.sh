#!/usr/bin/env bash
# Starts what the tests and the CAS server need on this machine: PostgreSQL with the `ent` database loaded,
# memcached on 127.0.0.1:11211, and the keys of the CNS stand-in server (.cns/: its keystore, and a
# truststore holding the JDK's authorities plus its certificate, for the JVM that runs the CAS server).
set -e
cd "$(dirname "$0")/.."
if ! pg_isready -q -h 127.0.0.1; then
  pg_ctlcluster --skip-systemctl-redirect "$(ls /etc/postgresql | tail -n 1)" main start
  for i in $(seq 1 30); do pg_isready -q -h 127.0.0.1 && break; sleep 1; done
fi
psql -h 127.0.0.1 -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'ent'" | grep -q 1 \
  || psql -h 127.0.0.1 -U postgres -qc "CREATE DATABASE ent"
psql -h 127.0.0.1 -U postgres -d ent -q -v ON_ERROR_STOP=1 \
  -f socle/src/main/resources/sql/schema.sql -f socle/src/main/resources/sql/donnees.sql
command -v memcached >/dev/null || { apt-get update -q && apt-get install -y -q memcached; }
pgrep -x memcached >/dev/null || memcached -d -u root -l 127.0.0.1 -p 11211
if [ ! -f .cns/cns-truststore.p12 ]; then
  mkdir -p .cns
  keytool -genkeypair -alias cns -keyalg RSA -keysize 2048 -dname CN=www.e-interforum.com \
    -ext SAN=dns:www.e-interforum.com -validity 3650 -storetype PKCS12 -keystore .cns/cns-keystore.p12 \
    -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias cns -keystore .cns/cns-keystore.p12 -storepass changeit -file .cns/cns.pem
  keytool -importkeystore -srckeystore "$(readlink -f "$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts")" \
    -srcstorepass changeit -destkeystore .cns/cns-truststore.p12 -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
  keytool -importcert -noprompt -alias cns -file .cns/cns.pem -keystore .cns/cns-truststore.p12 -storepass changeit
fi
