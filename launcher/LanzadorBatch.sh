#!/bin/sh
# Batch launcher: LanzadorBatch.sh [<OPERATION>] <JOB_ID> [<PARAMETER=VALUE> ...]
# The environment root $ENTORNO (holding qwpj/online/cfg/entorno/loader.properties) goes last.
DIR=$(cd "$(dirname "$0")" && pwd)
exec java -cp "$DIR/target/classes:$DIR/target/lib/*" com.rensatec.elara.LoaderMain "$@" "$ENTORNO"
