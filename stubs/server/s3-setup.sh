#!/usr/bin/env bash
# Setup for the S3 stand-in (stubs/server/standin/S3.java). Makes, under DIR:
#   hosts      for -Djdk.net.hosts.file: this machine's names plus the S3 names of each BUCKET, all 127.0.0.1
#   server.p12 the stand-in's key and certificate (*.s3.amazonaws.com, *.s3-us-west-1.amazonaws.com)
#   trust.p12  for -Djavax.net.ssl.trustStore (password changeit)
# Usage: s3-setup.sh DIR [BUCKET...]   (default bucket: gatestandin, the one the backend stand-in hands out)
set -euo pipefail
DIR=${1:?usage: s3-setup.sh DIR [BUCKET...]}; shift || true
BUCKETS=${*:-gatestandin}
mkdir -p "$DIR/objects"
{
  echo "127.0.0.1 localhost"
  echo "::1 localhost"
  echo "127.0.0.1 $(hostname)"
  echo "127.0.0.1 s3.amazonaws.com s3-us-west-1.amazonaws.com"
  for b in $BUCKETS; do echo "127.0.0.1 $b.s3.amazonaws.com $b.s3-us-west-1.amazonaws.com"; done
} > "$DIR/hosts"
if [ ! -s "$DIR/server.p12" ] || [ ! -s "$DIR/trust.p12" ]; then
  rm -f "$DIR/server.p12" "$DIR/trust.p12" "$DIR/server.crt"
  keytool -genkeypair -alias s3standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=s3.amazonaws.com" \
    -ext "SAN=dns:*.s3.amazonaws.com,dns:s3.amazonaws.com,dns:*.s3-us-west-1.amazonaws.com,dns:s3-us-west-1.amazonaws.com" \
    -storetype PKCS12 -keystore "$DIR/server.p12" -storepass changeit -keypass changeit 2>/dev/null
  keytool -exportcert -rfc -alias s3standin -keystore "$DIR/server.p12" -storepass changeit -file "$DIR/server.crt" 2>/dev/null
  keytool -importcert -noprompt -alias s3standin -file "$DIR/server.crt" -storetype PKCS12 \
    -keystore "$DIR/trust.p12" -storepass changeit 2>/dev/null
fi
echo "s3-setup: $DIR ready (buckets: $BUCKETS)"
