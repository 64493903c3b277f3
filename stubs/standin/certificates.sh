#!/bin/sh
# Stand-in for the station's web sites and stream server: makes, with keytool only, the certificates
# WebSites.java serves https with. Into <folder>: ca.p12 (a CA key pair), server.p12 (the server's
# key pair, its certificate signed by the CA, naming the app's fixed hosts) and truststore.p12 (the
# CA alone; give it to the app's JVM with -Djavax.net.ssl.trustStore). All PKCS12, one password.
# Does nothing when server.p12 and truststore.p12 are already there.
#
#   stubs/standin/certificates.sh <folder> [<password>]     (password defaults to "changeit")
set -eu

dir=${1:?usage: certificates.sh <folder> [<password>]}
pw=${2:-changeit}
mkdir -p "$dir"
dir=$(cd "$dir" && pwd)

# Exact host names (some clients refuse a wildcard right under a top-level name such as *.example),
# then wildcards for the rest of each domain.
hosts="www.station.example ftp.station.example stream.station.example station.example
www.broadcaster.example ftp.broadcaster.example broadcaster.example
www.wavefm.example ftp.wavefm.example wavefm.example
www.sample-radio.example www.ondaviva.example ondaviva.example www.ondalibera.example
api.discogs.com www.discogs.com discogs.com www.facebook.com facebook.com www.youtube.com localhost
*.example *.station.example *.broadcaster.example *.wavefm.example *.discogs.com *.facebook.com"
san=""
for h in $hosts; do san="${san:+$san,}dns:$h"; done
san="$san,ip:127.0.0.1"

make() {
    [ -f "$dir/server.p12" ] && [ -f "$dir/truststore.p12" ] && return 0
    work=$(mktemp -d "$dir/.certificates.XXXXXX")
    trap 'rm -rf "$work"' EXIT
    ks() {  # quiet unless keytool fails; a failure ends the script (set -e)
        out=$(keytool -storetype PKCS12 -storepass "$pw" "$@" 2>&1) || { echo "$out" >&2; return 1; }
    }
    ks -genkeypair -keystore "$work/ca.p12" -alias ca -keyalg RSA -keysize 2048 -validity 3650 \
        -startdate -1d -dname "CN=Radio Sound stand-in CA" -ext bc:c=ca:true -ext ku:c=keyCertSign,cRLSign
    ks -exportcert -keystore "$work/ca.p12" -alias ca -rfc -file "$work/ca.pem"
    ks -genkeypair -keystore "$work/server.p12" -alias server -keyalg RSA -keysize 2048 -validity 3650 \
        -dname "CN=www.station.example"
    ks -certreq -keystore "$work/server.p12" -alias server -file "$work/server.csr"
    ks -gencert -keystore "$work/ca.p12" -alias ca -infile "$work/server.csr" -outfile "$work/server.pem" -rfc \
        -validity 3650 -startdate -1d -ext "san=$san" -ext ku:c=digitalSignature,keyEncipherment \
        -ext eku=serverAuth
    ks -importcert -keystore "$work/server.p12" -alias ca -file "$work/ca.pem" -noprompt
    ks -importcert -keystore "$work/server.p12" -alias server -file "$work/server.pem" -noprompt
    ks -importcert -keystore "$work/truststore.p12" -alias ca -file "$work/ca.pem" -noprompt
    mv "$work/ca.p12" "$work/ca.pem" "$dir/"
    mv "$work/server.p12" "$dir/server.p12"
    mv "$work/truststore.p12" "$dir/truststore.p12"
    rm -rf "$work"
    trap - EXIT
}

# Two runs at once (two test JVMs) must not mix one run's server.p12 with the other's trust store.
if command -v flock >/dev/null 2>&1; then
    exec 9>"$dir/.certificates.lock"
    flock 9
fi
make
