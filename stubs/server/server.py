#!/usr/bin/env python3
"""Stand-in for the IPTV web services that the app signs in to (not the real service).

One process serves, on localhost, HTTPS on port 443 (certificate: src/main/assets/ca.crt) and
HTTP on port 80 (the app turns https:// into http:// for media and logos):
  /IPTVWebServices/WebServices.php          Login, GetRecordings, SetRecording, DeleteRecording
  /<server>/IPTVWebServices/WorkerWebServices.php   GetEPG, GetPVRRecording
  /IPTVWebServices/<logo>.png                channel logos
  /<server>/live/<ch>/<ch>.m3u8, <ch>_<n>.ts live HLS playlists and segments
  /<server>/rec/<chan>/<start>.mp4          recorded shows
Accounts, channels and servers come from data.json beside this file; the guide is made from the
clock; recordings are kept in memory while it runs. Commands are posted as json=<JSON>.
Run as root: python3 stubs/server/server.py
"""
import hashlib
import json
import os
import ssl
import struct
import threading
import time
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
CERT = os.path.join(HERE, "..", "..", "src", "main", "assets", "ca.crt")
DATA = json.load(open(os.path.join(HERE, "data.json")))
SECRET = "SERVER_SECRET_PLACEHOLDER"
SEGMENT = 6
recordings = {}
next_id = [1]
lock = threading.Lock()


def key_for(server, account):
    return hashlib.sha1((server["path"] + account["id"]).encode()).hexdigest()[:16]


def png(color):
    raw = b"".join(b"\0" + bytes.fromhex(color) * 32 for _ in range(32))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 32, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def guide(chan, now):
    """Shows from six hours back to six ahead, newest first; ended ones can be replayed."""
    shows, lengths, c = DATA["shows"], DATA["lengths"], int(chan["id"])
    start, i, out = (now // 3600) * 3600 - 6 * 3600, 0, []
    while start <= now + 6 * 3600:
        show, end = shows[(i + c) % len(shows)], start + lengths[(i + c) % len(lengths)]
        out.append({"name": show["name"], "desc": show["desc"], "type": show["type"],
                    "start": str(start), "end": str(end), "avail": "true" if start <= now else "false",
                    "url": "rec/%d/%d.mp4" % (c, start)})
        start, i = end, i + 1
    return out[::-1]


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        pass

    def send(self, body, ctype="application/json"):
        self.send_response(200)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def answer(self, fields=None, error=None):
        out = {"sec": SECRET, "sta": "error" if error else "success"}
        out.update({"err": error} if error else fields or {})
        self.send(json.dumps(out).encode())

    def do_GET(self):
        parts = self.path.split("?")[0].strip("/").split("/")
        chans = {"logo%s.png" % c["id"]: c for c in DATA["channels"]}
        if len(parts) == 2 and parts[0] == "IPTVWebServices" and parts[1] in chans:
            return self.send(png(chans[parts[1]]["color"]), "image/png")
        if len(parts) == 4 and parts[1] == "live" and parts[3] == parts[2] + ".m3u8":
            seq = int(time.time()) // SEGMENT
            lines = ["#EXTM3U", "#EXT-X-VERSION:3", "#EXT-X-TARGETDURATION:%d" % SEGMENT,
                     "#EXT-X-MEDIA-SEQUENCE:%d" % (seq - 2)]
            for n in range(seq - 2, seq + 1):
                lines += ["#EXTINF:%d.0," % SEGMENT, "%s_%d.ts" % (parts[2], n)]
            return self.send(("\n".join(lines) + "\n").encode(), "application/vnd.apple.mpegurl")
        if len(parts) == 4 and parts[1] == "live" and parts[3].endswith(".ts"):
            # MPEG-TS null packets: a valid transport stream that carries no picture.
            return self.send((b"\x47\x1f\xff\x10" + b"\xff" * 184) * 64, "video/mp2t")
        if len(parts) == 4 and parts[1] == "rec" and parts[3].endswith(".mp4"):
            return self.send(struct.pack(">I", 16) + b"ftypisom" + b"\0\0\0\0", "video/mp4")
        self.send_error(404)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode()
        try:
            req = json.loads(body[5:] if body.startswith("json=") else body)
        except ValueError:
            return self.answer(error="Bad request")
        parts = self.path.strip("/").split("/")
        if parts == ["IPTVWebServices", "WebServices.php"]:
            return self.account(req)
        server = next((s for s in DATA["servers"] if parts[0] == s["path"]), None)
        if server and parts[1:] == ["IPTVWebServices", "WorkerWebServices.php"]:
            return self.worker(server, req)
        self.send_error(404)

    def account(self, req):
        acc = next((a for a in DATA["accounts"] if a["user"] == req.get("user")), None)
        if acc is None or acc["pass"] != req.get("pass"):
            return self.answer(error="Invalid user name or password")
        com, now = req.get("com"), int(time.time())
        with lock:
            mine = recordings.setdefault(acc["user"], [])
            if com == "Login":
                host = self.headers.get("Host", "localhost")
                servers = [{"id": s["id"], "name": s["name"], "url": "https://%s/%s" % (host, s["path"]),
                            "key": key_for(s, acc), "type": "hls"} for s in DATA["servers"]]
                chans = [{"id": c["id"], "name": c["name"], "desc": c["desc"], "type": c["type"],
                          "num": c["num"], "logo": "logo%s.png" % c["id"], "largelogo": "logo%s.png" % c["id"],
                          "servers": ",".join(s["id"] for s in DATA["servers"] if int(c["id"]) in s["channels"])}
                         for c in DATA["channels"]]
                return self.answer({"id": acc["id"], "maxhours": acc["maxhours"], "chan": chans, "servers": servers})
            if com == "GetRecordings":
                return self.answer({"rec": mine})
            if com == "SetRecording":
                length = int(req["endT"]) - int(req["startT"])
                if sum(int(r["endT"]) - int(r["startT"]) for r in mine) + length > acc["maxhours"] * 3600:
                    return self.answer(error="Not enough recording space left")
                mine.append({"id": str(next_id[0]), "chan": str(req["chan"]), "startT": str(req["startT"]),
                             "endT": str(req["endT"]), "show": req.get("show", ""), "options": str(req.get("options", "0"))})
                next_id[0] += 1
                return self.answer({"id": mine[-1]["id"]})
            if com == "DeleteRecording":
                left = [r for r in mine if r["id"] != str(req.get("rid"))]
                if len(left) == len(mine):
                    return self.answer(error="No such recording")
                recordings[acc["user"]] = left
                return self.answer()
        self.answer(error="Unknown command")

    def worker(self, server, req):
        acc = next((a for a in DATA["accounts"] if a["id"] == req.get("id")), None)
        if acc is None or req.get("sec") != key_for(server, acc):
            return self.answer(error="Not allowed")
        now = int(time.time())
        if req.get("com") == "GetEPG":
            chans = [c for c in DATA["channels"] if int(c["id"]) in server["channels"]]
            return self.answer({"chan": [c["id"] for c in chans],
                                "url": ["live/ch%s/ch%s.m3u8" % (c["id"], c["id"]) for c in chans],
                                "rl": [False if c.get("noguide") else guide(c, now) for c in chans]})
        if req.get("com") == "GetPVRRecording":
            with lock:
                found = any(r["chan"] == str(req.get("chan")) and r["startT"] == str(req.get("startT"))
                            for r in recordings.get(acc["user"], []))
            if found and int(req.get("endT", now)) < now and int(req.get("chan")) in server["channels"]:
                return self.answer({"url": "/rec/%s/%s.mp4" % (req["chan"], req["startT"])})
            return self.answer(error="Not recorded yet")
        self.answer(error="Unknown command")


def serve(port, tls):
    httpd = ThreadingHTTPServer(("localhost", port), Handler)
    if tls:
        ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        ctx.load_cert_chain(CERT, os.path.join(HERE, "server.key"))
        httpd.socket = ctx.wrap_socket(httpd.socket, server_side=True)
    return threading.Thread(target=httpd.serve_forever, daemon=True)


if __name__ == "__main__":
    threads = [serve(443, True), serve(80, False)]
    for t in threads:
        t.start()
    print("stand-in IPTV service on https://localhost and http://localhost", flush=True)
    for t in threads:
        t.join()
