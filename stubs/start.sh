#!/usr/bin/env bash
# Stand-in for the app's server, for development and tests: compiles the stub (JDK only), makes
# once a self-signed certificate and a trust store holding it, then runs the server in the
# foreground on https://localhost:PORT/.
#   bash stubs/start.sh PORT [PUBLIC_BASE_URL]     (PUBLIC_BASE_URL also from env STUB_BASE_URL)
# Output goes to target/stubs/ under the repository root:
#   classes/         compiled stub
#   server.p12       server key + certificate (PKCS12, password changeit, SAN dns:localhost,ip:127.0.0.1)
#   truststore.p12   trust store with that certificate (PKCS12, password changeit), e.g. for
#                    -Djavax.net.ssl.trustStore=target/stubs/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
set -euo pipefail
PORT="${1:?usage: bash stubs/start.sh PORT [PUBLIC_BASE_URL]}"
BASE="${2:-${STUB_BASE_URL:-}}"
HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
OUT="$(cd "$HERE/.." && pwd)/target/stubs"
mkdir -p "$OUT/classes"
javac --release 17 -encoding UTF-8 -nowarn -d "$OUT/classes" "$HERE"/src/*.java
if [ ! -s "$OUT/server.p12" ] || [ ! -s "$OUT/truststore.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/truststore.p12" "$OUT/server.crt"
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=localhost, O=Stand-in Server" -ext "SAN=dns:localhost,ip:127.0.0.1" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit \
    -rfc -file "$OUT/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$OUT/server.crt" \
    -keystore "$OUT/truststore.p12" -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
exec java -Djava.awt.headless=true -cp "$OUT/classes" StubServer "$PORT" "$BASE" "$OUT/server.p12"
