#!/usr/bin/env bash
# Starts the CAS server with all it needs and serves http://localhost:8080/cas (Ctrl-C stops everything):
# PostgreSQL's `ent` database (reloaded with the sample data), memcached, a GreenMail SMTP server on
# 127.0.0.1:25 (mails readable over POP3 on 127.0.0.1:1110, any password), the CNS stand-in server on
# 127.0.0.1:3128, and Jetty with a JVM that trusts the stand-in's certificate.
set -e
cd "$(dirname "$0")"
bash .ci/services.sh
mkdir -p target
export MAVEN_OPTS="-Djavax.net.ssl.trustStore=$PWD/.cns/cns-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit"
mvn -q install -DskipTests
mvn -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:1.6.15
trap 'kill $(jobs -p) 2>/dev/null' EXIT
java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 -Dgreenmail.pop3.hostname=127.0.0.1 \
  -Dgreenmail.pop3.port=1110 -Dgreenmail.auth.disabled -Dgreenmail.verbose \
  -jar ~/.m2/repository/com/icegreen/greenmail-standalone/1.6.15/greenmail-standalone-1.6.15.jar > target/greenmail.log 2>&1 &
java -cp stubs/target/classes stubs.cns.ServeurCns 3128 > target/serveur-cns.log 2>&1 &
mvn -pl cas jetty:run-war
