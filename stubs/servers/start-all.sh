#!/usr/bin/env bash
# Starts the three local stand-ins of the app's outside servers (backend.js, itunes.js, weather.js) in the background
# on 127.0.0.1, after `npm ci` when node_modules is missing; waits until each listens; prints "name pid port" lines.
# Ports: BACKEND_PORT (54321), ITUNES_PORT (8088), WEATHER_PORT (8089). Logs: $SERVERS_LOG_DIR (/tmp)/<name>.log.
set -euo pipefail
cd "$(dirname "$0")"
[ -d node_modules ] || npm ci --no-audit --no-fund --silent
LOGS=${SERVERS_LOG_DIR:-/tmp}
for s in backend:${BACKEND_PORT:-54321} itunes:${ITUNES_PORT:-8088} weather:${WEATHER_PORT:-8089}; do
  name=${s%%:*} port=${s##*:}
  node "$name.js" "$port" > "$LOGS/$name.log" 2>&1 &
  pid=$!
  for _ in $(seq 50); do (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break; sleep 0.1; done
  kill -0 "$pid" 2>/dev/null || { cat "$LOGS/$name.log" >&2; exit 1; }
  echo "$name $pid $port"
done
