#!/usr/bin/env bash
# Makes, once, the test certificate of the cloud stand-in (stubs/standin/cloud): a key and a
# self-signed certificate for every host name the app calls (and the MQTT broker's), in
# target/standin/server.p12, and a trust store holding that certificate, target/standin/truststore.p12,
# which the tests' JVM trusts (javax.net.ssl.trustStore in pom.xml). Test material only; the password
# is fixed. Run by the Maven build from the project root.
set -euo pipefail
d=target/standin
pass=standin
[ -f "$d/server.p12" ] && [ -f "$d/truststore.p12" ] && exit 0
mkdir -p "$d"
rm -f "$d/server.p12" "$d/truststore.p12" "$d/server.crt"
hosts=(id.xively.com blueprint.xively.com broker.xively.com backend.example app-backend.example
  api.backend.example server.example halo-api.example api.vendor.example samecode-service.example
  maps.googleapis.com clients3.google.com localhost)
san=""
for h in "${hosts[@]}"; do san="${san}dns:$h,"; done
san="${san}ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Cloud stand-in" -ext "SAN=$san" \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias standin -keystore "$d/server.p12" -storepass "$pass" -file "$d/server.crt"
keytool -importcert -noprompt -alias standin -file "$d/server.crt" \
  -keystore "$d/truststore.p12" -storetype PKCS12 -storepass "$pass"
