#!/bin/bash
# Starts the RootAgent in the working folder given (default ./run), building it first when needed.
# It reads and writes ./config, ./plugin, proxy/log, encrypt.ini, setting.ini and jnpclog.txt there.
set -e
here=$(cd "$(dirname "$0")" && pwd)
[ -d "$here/target/lib" ] || (cd "$here" && mvn -q -B -DskipTests package)
mkdir -p "${1:-run}" && cd "${1:-run}"
[ -f jnpc_log.properties ] || cp "$here/jnpc_log.properties" .
exec java $JAVA_OPTS -cp "$here/target/classes:$here/target/lib/*" com.quadefen.Jnpc.NpcMain
