#!/usr/bin/env python3
"""Stand-in for the app maker's ad server (not rebuilt here), on this machine only.

GET /             the app's config (config.json beside this file)
GET /icons/NAME   an app icon from icons/
POST /            a payload encoded as the app encodes it (Base64, then swap case); prints its
                  action and fields, and answers the actions listed in ads.json with
                  <data> + the encoded answer + </data>; the send_* hits are only recorded.
Run: python3 stubs/adserver.py [--port 8765]
"""
import argparse
import base64
import json
import os
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))


def encode(obj):
    return base64.b64encode(json.dumps(obj, ensure_ascii=False).encode("utf-8")).decode("ascii").swapcase()


def decode(payload):
    return json.loads(base64.b64decode(payload.swapcase()).decode("utf-8"))


class AdServer(BaseHTTPRequestHandler):

    def reply(self, body, content_type="text/plain; charset=utf-8", status=200):
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/":
            name, content_type = "config.json", "application/json; charset=utf-8"
        elif path.startswith("/icons/"):
            name, content_type = os.path.join("icons", os.path.basename(path)), "image/png"
        else:
            return self.reply(b"not found", status=404)
        try:
            with open(os.path.join(HERE, name), "rb") as f:
                self.reply(f.read(), content_type)
        except OSError:
            self.reply(b"not found", status=404)

    def do_POST(self):
        payload = self.rfile.read(int(self.headers.get("Content-Length", 0))).decode("ascii")
        try:
            request = decode(payload)
        except ValueError:
            return self.reply(b"bad payload", status=400)
        action = request.pop("action", "")
        print(action, json.dumps(request, ensure_ascii=False), flush=True)
        with open(os.path.join(HERE, "ads.json"), encoding="utf-8") as f:
            answers = json.load(f)
        if action in answers:
            self.reply(("<data>" + encode(answers[action]) + "</data>").encode("ascii"))
        else:
            self.reply(b"")

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    parser = argparse.ArgumentParser(description="Ad server stand-in on the loopback address.")
    parser.add_argument("--port", type=int, default=8765)
    port = parser.parse_args().port
    server = ThreadingHTTPServer(("127.0.0.1", port), AdServer)
    print("ad server stand-in on http://127.0.0.1:%d/" % port, flush=True)
    server.serve_forever()
