#!/usr/bin/env python3
# Stand-in for the licence server (the real one can't be had). It ALWAYS REFUSES: every
# POST /api/license/activate or /api/license/verify is read and answered with
# authorized=false, reason LICENSE_NOT_FOUND, in the protocol NativeLicenseHttpApi parses
# (HTTP 200, a Date header equal to serverTimeMillis rounded down to the second, protocolVersion 2).
# Nothing here can authorise.
# Run: python3 stubs/license-server/license_server.py [port]   (or LICENSE_SERVER_PORT; default 18080,
# as the manifest's app.talsaria.mobile.LICENSE_BASE_URL = http://127.0.0.1:18080; port 0 picks a free one)
import json
import os
import sys
import time
from email.utils import formatdate
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PATHS = ("/api/license/activate", "/api/license/verify")


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if self.path not in PATHS:
            self.send_error(404)
            return
        try:
            request = json.loads(body.decode("utf-8"))
        except ValueError:
            request = {}
        if not isinstance(request, dict):
            request = {}
        server_time = int(time.time() * 1000)
        reply = json.dumps({
            "code": 200,
            "message": "success",
            "data": {
                "protocolVersion": 2,
                "serverTimeMillis": server_time,
                "authorized": False,
                "reason": "LICENSE_NOT_FOUND",
            },
        }, ensure_ascii=False).encode("utf-8")
        sys.stderr.write("%s %s code=%r device=%r -> LICENSE_NOT_FOUND\n" % (
            self.command, self.path, request.get("licenseCode"), request.get("deviceId")))
        # send_response_only: no automatic Date header, so the one below is the only one.
        self.send_response_only(200)
        self.send_header("Date", formatdate(server_time // 1000, usegmt=True))
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(reply)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(reply)
        self.close_connection = True

    def log_message(self, format, *args):
        pass


def main():
    port = int(sys.argv[1] if len(sys.argv) > 1 else os.environ.get("LICENSE_SERVER_PORT", "18080"))
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("license stand-in (always refuses) listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
