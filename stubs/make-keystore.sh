#!/usr/bin/env bash
# Makes the stand-in servers' PKCS12 key (one EC key for the three hosts the SDK names) unless it exists.
# Usage: stubs/make-keystore.sh <keystore.p12> <password>
set -eu
[ -f "$1" ] && exit 0
mkdir -p "$(dirname "$1")"
keytool -genkeypair -alias standin -keyalg EC -groupname secp256r1 -dname CN=backend.example \
  -ext san=dns:backend.example,dns:antiaddiction.example,dns:verification.vendor.example,dns:localhost \
  -validity 3650 -storetype PKCS12 -keystore "$1" -storepass "$2" -keypass "$2" 2>/dev/null
