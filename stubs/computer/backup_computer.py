#!/usr/bin/env python3
# Stand-in for the backup side of the TalsaRia computer program (the real one can't be had).
# It serves what the phone's LAN backup calls, for real, in the protocol the app speaks:
#   GET  /api/node-info                       host identity and backupCompatibility
#   POST /api/mobile-backup/enroll            approves every enrollment, issues a device token
#   GET  /api/mobile-backup/capabilities      signed; the completion-receipt feature
#   POST /api/mobile-backup/uploads           signed; opens (or resumes) an upload, says how many bytes it holds
#   PUT  /api/mobile-backup/uploads/<id>?offset=N   signed; appends one chunk at N
#   POST /api/mobile-backup/verify            signed; checks size and SHA-256, keeps the file, signs a receipt
# Signed = HMAC-SHA256 with the device token over method, full URL, device id, timestamp, nonce and
# the body's SHA-256 (headers X-Talsaria-*); a wrong signature, body digest, stale time or reused nonce gets 401.
# Received files: DATA/records/<remoteRecordId>.mp4; state: DATA/state.json.
# Run: python3 stubs/computer/backup_computer.py [--host H] [--port P] [--data DIR]
#      (bind it to a private IPv4 address: stubs/computer/netns.sh start does that in a network namespace)
import argparse
import hashlib
import hmac
import json
import os
import re
import secrets
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

LOCK = threading.Lock()
NONCES = {}


class Computer:
    def __init__(self, args):
        self.args = args
        self.data = args.data
        os.makedirs(os.path.join(self.data, "uploads"), exist_ok=True)
        os.makedirs(os.path.join(self.data, "records"), exist_ok=True)
        self.path = os.path.join(self.data, "state.json")
        try:
            with open(self.path) as f:
                self.state = json.load(f)
        except (OSError, ValueError):
            self.state = {"devices": {}, "uploads": {}, "nextRecordId": 1}

    def save(self):
        with open(self.path + ".tmp", "w") as f:
            json.dump(self.state, f)
        os.replace(self.path + ".tmp", self.path)


def sign(token, fields):
    return hmac.new(token.encode(), "\n".join(fields).encode(), hashlib.sha256).hexdigest()


class Handler(BaseHTTPRequestHandler):
    computer = None

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def authenticate(self, body):
        """Returns the device id when the request is signed with its token, else None."""
        h = self.headers
        device, ts, nonce = h.get("X-Talsaria-Device", ""), h.get("X-Talsaria-Timestamp", ""), h.get("X-Talsaria-Nonce", "")
        digest, signature = h.get("X-Talsaria-Content-Sha256", ""), h.get("X-Talsaria-Signature", "")
        token = self.computer.state["devices"].get(device, {}).get("token")
        url = "http://" + h.get("Host", "") + self.path
        if not token or not ts.isdigit() or abs(time.time() * 1000 - int(ts)) > 300_000:
            return None
        if digest != hashlib.sha256(body).hexdigest():
            return None
        if not hmac.compare_digest(signature, sign(token, [self.command, url, device, ts, nonce, digest])):
            return None
        now = time.time()
        for key in [k for k, seen in NONCES.items() if now - seen > 600]:
            del NONCES[key]
        if (device, nonce) in NONCES:
            return None
        NONCES[(device, nonce)] = now
        return device

    def refuse(self):
        self.reply(401, {"errorCode": "signature_invalid", "message": "请求签名无效"})

    def do_GET(self):
        with LOCK:
            a = self.computer.args
            if self.path == "/api/node-info":
                self.body()
                return self.reply(200, {
                    "protocol": "talsaria", "protocolVersion": 1, "capabilities": ["host", "mobile-backup"],
                    "nodeId": a.node_id, "nodeName": a.node_name,
                    "backupCompatibility": {
                        "hostVersion": a.host_version, "protocol": "mobile-backup-v2", "enrollmentVersion": 2,
                        "authVersion": 3, "minimumMobileVersion": a.min_mobile_version,
                        "minimumMobileBuildNumber": a.min_mobile_build,
                    },
                })
            if self.path == "/api/mobile-backup/capabilities":
                if not self.authenticate(self.body()):
                    return self.refuse()
                return self.reply(200, {"protocol": "mobile-backup-v2",
                                        "features": {"completionReceipt": True, "uploadVideoCodec": True}})
            self.reply(404, {"errorCode": "not_found"})

    def do_POST(self):
        with LOCK:
            c, body = self.computer, self.body()
            try:
                request = json.loads(body or b"{}")
            except ValueError:
                return self.reply(400, {"errorCode": "invalid_json"})
            if self.path == "/api/mobile-backup/enroll":
                device = str(request.get("deviceId", "")).strip()
                if (not device or request.get("backupProtocol") != "mobile-backup-v2"
                        or request.get("enrollmentVersion") != 2 or request.get("authVersion") != 3):
                    return self.reply(400, {"errorCode": "invalid_enrollment"})
                token = secrets.token_hex(32)
                c.state["devices"][device] = {"token": token, "deviceName": request.get("deviceName", "")}
                c.save()
                return self.reply(200, {"protocol": "mobile-backup-v2", "version": 2, "authVersion": 3,
                                        "deviceId": device, "computerId": c.args.node_id, "deviceToken": token,
                                        "deviceName": request.get("deviceName", "")})
            device = self.authenticate(body)
            if not device:
                return self.refuse()
            if self.path == "/api/mobile-backup/uploads":
                session, total, sha = request.get("session") or {}, request.get("totalBytes"), str(request.get("contentSha256", ""))
                if not session.get("id") or not session.get("trackingNumber") or not isinstance(total, int) \
                        or total <= 0 or not re.fullmatch(r"[0-9a-f]{64}", sha):
                    return self.reply(400, {"errorCode": "invalid_upload"})
                upload_id = hashlib.sha256(f"{device}\n{session['id']}\n{sha}".encode()).hexdigest()[:32]
                upload = c.state["uploads"].setdefault(upload_id, {
                    "deviceId": device, "session": session, "totalBytes": total, "sha256": sha, "received": 0})
                c.save()
                return self.reply(200, {"uploadId": upload_id, "receivedBytes": upload["received"]})
            if self.path == "/api/mobile-backup/verify":
                upload_id = str(request.get("uploadId", ""))
                upload = c.state["uploads"].get(upload_id)
                if not upload or upload["deviceId"] != device:
                    return self.reply(404, {"errorCode": "upload_missing"})
                if "remoteRecordId" not in upload:
                    part = os.path.join(c.data, "uploads", upload_id)
                    digest = hashlib.sha256()
                    with open(part, "rb") as f:
                        for block in iter(lambda: f.read(1 << 16), b""):
                            digest.update(block)
                    if upload["received"] != upload["totalBytes"] or digest.hexdigest() != upload["sha256"]:
                        os.remove(part)
                        upload["received"] = 0
                        c.save()
                        return self.reply(422, {"errorCode": "content_mismatch", "message": "电脑收到的文件与手机不一致"})
                    upload["remoteRecordId"] = c.state["nextRecordId"]
                    c.state["nextRecordId"] += 1
                    os.replace(part, os.path.join(c.data, "records", f"{upload['remoteRecordId']}.mp4"))
                    c.save()
                fields = {"computerId": c.args.node_id, "deviceId": device, "recordingId": upload["session"]["id"],
                          "sha256": upload["sha256"], "totalBytes": upload["totalBytes"],
                          "remoteRecordId": upload["remoteRecordId"]}
                token = c.state["devices"][device]["token"]
                fields["signature"] = sign(token, ["talsaria-backup-receipt-v1"] + [str(fields[k]) for k in (
                    "computerId", "deviceId", "recordingId", "sha256", "totalBytes", "remoteRecordId")])
                return self.reply(200, {"remoteRecordId": upload["remoteRecordId"], "receipt": fields})
            self.reply(404, {"errorCode": "not_found"})

    def do_PUT(self):
        with LOCK:
            c, body = self.computer, self.body()
            device = self.authenticate(body)
            if not device:
                return self.refuse()
            url = urlsplit(self.path)
            match = re.fullmatch(r"/api/mobile-backup/uploads/([0-9a-f]{32})", url.path)
            upload = c.state["uploads"].get(match.group(1)) if match else None
            if not upload or upload["deviceId"] != device:
                return self.reply(404, {"errorCode": "upload_missing"})
            offset = int((parse_qs(url.query).get("offset") or ["-1"])[0])
            if offset != upload["received"] or offset + len(body) > upload["totalBytes"]:
                return self.reply(409, {"errorCode": "offset_mismatch", "receivedBytes": upload["received"]})
            with open(os.path.join(c.data, "uploads", match.group(1)), "ab") as f:
                f.write(body)
            upload["received"] += len(body)
            c.save()
            self.reply(200, {"receivedBytes": upload["received"]})


def main():
    p = argparse.ArgumentParser(description="TalsaRia computer stand-in (mobile backup)")
    p.add_argument("--host", default=os.environ.get("COMPUTER_HOST", "127.0.0.1"))
    p.add_argument("--port", type=int, default=int(os.environ.get("COMPUTER_PORT", "8765")))
    p.add_argument("--data", default=os.environ.get("COMPUTER_DATA_DIR", "/tmp/talsaria-computer"))
    p.add_argument("--node-id", default="stand-in-computer")
    p.add_argument("--node-name", default="备份电脑（替身）")
    p.add_argument("--host-version", default="0.0.55")
    p.add_argument("--min-mobile-version", default="0.0.0")
    p.add_argument("--min-mobile-build", type=int, default=1)
    args = p.parse_args()
    Handler.computer = Computer(args)
    server = ThreadingHTTPServer((args.host, args.port), Handler)
    print(f"computer stand-in on http://{args.host}:{args.port} data {args.data}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
