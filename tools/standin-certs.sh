#!/usr/bin/env bash
# Makes, once, the test certificate of the cloud stand-in (stubs/standin/cloud): a key and a
# self-signed certificate for every host name the app calls (and the MQTT broker's), in
# target/standin/server.p12, and a trust store holding that certificate, target/standin/truststore.p12,
# which the tests' JVM trusts (javax.net.ssl.trustStore in pom.xml), and the same key and certificate
# as PEM files for the MQTT broker (tools/mosquitto.conf), server-key.pem and server-cert.pem. Test
# material only; the password is fixed. Run by the Maven build from the project root.
set -euo pipefail
d=target/standin
pass=standin
pem() { # the broker's PEM files, from the key store
  openssl pkcs12 -in "$d/server.p12" -passin "pass:$pass" -nocerts -nodes -out "$d/server-key.pem"
  openssl pkcs12 -in "$d/server.p12" -passin "pass:$pass" -clcerts -nokeys -out "$d/server-cert.pem"
}
if [ -f "$d/server.p12" ] && [ -f "$d/truststore.p12" ]; then
  [ -f "$d/server-key.pem" ] && [ -f "$d/server-cert.pem" ] || pem
  exit 0
fi
mkdir -p "$d"
rm -f "$d/server.p12" "$d/truststore.p12" "$d/server.crt" "$d/server-key.pem" "$d/server-cert.pem"
hosts=(id.xively.com blueprint.xively.com broker.xively.com backend.example app-backend.example
  api.backend.example server.example halo-api.example api.vendor.example samecode-service.example
  maps.googleapis.com clients3.google.com api.weather.com localhost)
san=""
for h in "${hosts[@]}"; do san="${san}dns:$h,"; done
san="${san}ip:127.0.0.1"
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 \
  -dname "CN=Cloud stand-in" -ext "SAN=$san" \
  -keystore "$d/server.p12" -storetype PKCS12 -storepass "$pass" -keypass "$pass"
keytool -exportcert -rfc -alias standin -keystore "$d/server.p12" -storepass "$pass" -file "$d/server.crt"
keytool -importcert -noprompt -alias standin -file "$d/server.crt" \
  -keystore "$d/truststore.p12" -storetype PKCS12 -storepass "$pass"
pem
