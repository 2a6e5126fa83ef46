#!/usr/bin/env bash
# Starts the stand-in servers (stubserver.StubServers: socket, HTTP/HTTPS and SOAP) on 127.0.0.1 and prints their
# ports and the JVM settings that point the app at them. Stop with Ctrl-C.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/stub-classpath.txt -Dmdep.includeScope=test
exec java -cp "target/test-classes:target/classes:$(cat target/stub-classpath.txt)" stubserver.StubServers
