#!/bin/sh
# Rebuilds the bundled databases in src/main/assets/database from the SQL scripts beside this file.
set -e
cd "$(dirname "$0")"
out=../assets/database
mkdir -p "$out"
for name in letspeakenglish3 talk idioms; do
    rm -f "$out/$name.db"
    sqlite3 "$out/$name.db" < "$name.sql"
done
