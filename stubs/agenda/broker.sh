#!/bin/bash
# Starts a real OpenMQ broker (mq-distribution 6.5.0 from Maven Central) on 127.0.0.1:7676 for
# ExternalBrowserManager and the Agenda stand-in. No-op when 7676 already answers.
set -euo pipefail
cd "$(dirname "$0")"
(echo > /dev/tcp/127.0.0.1/7676) 2>/dev/null && exit 0
DIR=$PWD/target/mq
if [ ! -x "$DIR/mq/bin/imqbrokerd" ]; then
  mvn -q -B dependency:copy -Dartifact=org.glassfish.mq:mq-distribution:6.5.0:zip -DoutputDirectory="$DIR"
  (cd "$DIR" && jar xf mq-distribution-6.5.0.zip)
  chmod +x "$DIR"/mq/bin/*
fi
nohup "$DIR/mq/bin/imqbrokerd" -port 7676 -Dimq.hostname=127.0.0.1 -varhome "$DIR/var" -silent \
  > "$DIR/broker.out" 2>&1 &
for i in $(seq 60); do
  (echo > /dev/tcp/127.0.0.1/7676) 2>/dev/null && exit 0
  sleep 1
done
echo "OpenMQ broker did not start on 127.0.0.1:7676, see $DIR/broker.out" >&2
exit 1
