#!/usr/bin/env python3
"""Stand-in for the app's talk service (gettalks.php) on 127.0.0.1.

Usage: python3 talk_service.py PORT [DATAFILE]

Answers a POST to any path with form field minid by the JSON array of the talks of DATAFILE
(talks.json beside this file by default) whose talkid is above minid, or [] when there are none.
"""
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, HTTPServer

DATA_FILE = sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(os.path.abspath(__file__)), "talks.json")


class TalkHandler(BaseHTTPRequestHandler):
    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = urllib.parse.parse_qs(self.rfile.read(length).decode("utf-8"))
        min_id = int(form.get("minid", ["0"])[0])
        with open(DATA_FILE, encoding="utf-8") as f:
            talks = [t for t in json.load(f) if t["talkid"] > min_id]
        body = json.dumps(talks).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(sys.argv[1])), TalkHandler).serve_forever()
