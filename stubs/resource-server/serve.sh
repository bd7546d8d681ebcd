#!/usr/bin/env bash
# Stand-in for the game's resource server: builds the resource archive and its manifest, and has Debian's nginx serve them on 127.0.0.1.
# The archive holds a blank file of each size that src/main/assets/listing.txt names (the game's own data is not in this code),
# with its folders as entries, plus the `version` file; the manifest line is version|url|size|maxSize|md5.
# Usage: stubs/resource-server/serve.sh [port] (default 8080); it prints the manifest's URL.
# Stop it with: nginx -c /tmp/desertwinds-resources/nginx.conf -s stop
set -euo pipefail
project=$(cd "$(dirname "$0")/../.." && pwd)
port=${1:-8080}
root=/tmp/desertwinds-resources
version=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$project/src/main/AndroidManifest.xml")

[ ! -f "$root/nginx.pid" ] || nginx -c "$root/nginx.conf" -s stop 2>/dev/null || true
rm -rf "$root"
mkdir -p "$root/files" "$root/www"
cd "$root/files"
while IFS='#' read -r path size || [ -n "$path" ]; do
	[ -n "$path" ] || continue
	mkdir -p "$(dirname "$path")"
	truncate -s "$size" "$path"
done < "$project/src/main/assets/listing.txt"
echo "$version" > version
zip -q -r "$root/www/desertwinds.res" .

# maxSize: the free space in MB that the download and its unpacked files need
size=$(stat -c %s "$root/www/desertwinds.res")
unpacked=$(du -sb . | cut -f1)
md5=$(md5sum "$root/www/desertwinds.res" | cut -d' ' -f1)
echo "$version|http://127.0.0.1:$port/desertwinds.res|$size|$(( (size + unpacked) / 1048576 + 1 ))|$md5" > "$root/www/desertwinds.mf"

cat > "$root/nginx.conf" <<CONF
pid $root/nginx.pid;
error_log $root/error.log;
events {}
http {
	access_log $root/access.log;
	server {
		listen 127.0.0.1:$port;
		root $root/www;
	}
}
CONF
nginx -c "$root/nginx.conf"
echo "http://127.0.0.1:$port/desertwinds.mf"
