#!/usr/bin/env bash
# GreenMail (com.icegreen:greenmail-standalone) as the help desk's mail server on 127.0.0.1: SMTP 3025, POP3 3110,
# IMAP 3143, its REST API 3880; any user and password are taken (a mailbox is made at its first use).  Usage: scripts/mail.sh start|stop
set -euo pipefail
DIR=${MAIL_DIR:-/tmp/helpdesk-mail}
VERSION=1.6.15
JAR=$HOME/.m2/repository/com/icegreen/greenmail-standalone/$VERSION/greenmail-standalone-$VERSION.jar
up() { (exec 3<>/dev/tcp/127.0.0.1/3025) 2>/dev/null; }
case "${1:-start}" in
start)
  [ -f "$JAR" ] || mvn -B -q dependency:get -Dartifact=com.icegreen:greenmail-standalone:$VERSION
  if ! up; then
    mkdir -p "$DIR"
    nohup java -Dgreenmail.setup.test.smtp -Dgreenmail.setup.test.pop3 -Dgreenmail.setup.test.imap \
      -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=3880 \
      -Dgreenmail.auth.disabled -jar "$JAR" >"$DIR/greenmail.log" 2>&1 &
    echo $! >"$DIR/greenmail.pid"
    for i in $(seq 1 60); do up && break; sleep 0.5; done
  fi
  ;;
stop)
  [ -f "$DIR/greenmail.pid" ] && kill "$(cat "$DIR/greenmail.pid")" && rm "$DIR/greenmail.pid"
  ;;
esac
