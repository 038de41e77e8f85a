#!/usr/bin/env bash
# Stand-in for a user's A3 smart card/token: this script is not part of Shodô. It makes a
# SoftHSM2 token (Debian packages softhsm2, opensc, libp11-kit-dev and gcc) holding an RSA key
# and its certificate, and builds its driver, token-um-slot.c beside this script.
# Usage: criar-token-softhsm.sh DIR [PIN]
#   DIR gets softhsm2.conf, the token files, token-cert.pem (the certificate, for checking) and
#   the driver token-um-slot.so. Shodô must run with SOFTHSM2_CONF=DIR/softhsm2.conf.
set -euo pipefail
dir=$(realpath -m "$1"); pin=${2:-1234}
biblioteca=/usr/lib/softhsm/libsofthsm2.so
mkdir -p "$dir/tokens"
gcc -shared -fPIC -I/usr/include/p11-kit-1 -o "$dir/token-um-slot.so" "$(dirname "$0")/token-um-slot.c" -ldl
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$dir" > "$dir/softhsm2.conf"
export SOFTHSM2_CONF="$dir/softhsm2.conf"
softhsm2-util --init-token --free --label "Token Shodo" --so-pin 87654321 --pin "$pin" >/dev/null
openssl req -x509 -newkey rsa:2048 -nodes -days 365 -subj "/O=Teste/CN=Usuario Token Shodo" \
	-addext "basicConstraints=critical,CA:FALSE" -keyout "$dir/key.pem" -out "$dir/token-cert.pem" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in "$dir/key.pem" -outform DER -out "$dir/key.der"
openssl x509 -in "$dir/token-cert.pem" -outform DER -out "$dir/cert.der"
for tipo in privkey cert; do
	arquivo="$dir/key.der"; [ "$tipo" = cert ] && arquivo="$dir/cert.der"
	pkcs11-tool --module "$biblioteca" --token-label "Token Shodo" --login --pin "$pin" \
		--write-object "$arquivo" --type "$tipo" --id 01 --label "Usuario Token Shodo" >/dev/null
done
rm -f "$dir/key.pem" "$dir/key.der" "$dir/cert.der"
