#!/usr/bin/env python3
"""Stand-in for the three lyrics services the library asks (LRCLIB, lrc.red and KuGou), which
these machines can't reach. It serves their endpoints on one local port from catalogue.json
beside it: each song's timed lines and words, rendered in each service's own format (LRC and
enhanced LRC, Lyricsfile YAML, encrypted KRC), to the services that hold it.

Usage: python3 stubs/lyrics_server.py [PORT]   (0 or none picks a free port)
It prints "listening on http://127.0.0.1:PORT", then one line per request, and the library is
pointed at it with -Dmediasession.lrclib.url, -Dmediasession.lrcred.url and
-Dmediasession.kugou.url set to that address.
"""
import base64
import json
import os
import re
import sys
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

KRC_KEY = bytes([64, 71, 97, 119, 94, 50, 116, 71, 81, 54, 49, 45, 206, 210, 110, 105])

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalogue.json")) as f:
    CATALOGUE = json.load(f)


def tokens(text):
    return set(re.findall(r"[^\W_]+", text.lower()))


def find(provider, **fields):
    """Songs the provider holds whose fields hold every word of the query; `q` looks in both."""
    found = []
    for song in CATALOGUE:
        if provider not in song["providers"]:
            continue
        text = {"title": tokens(song["title"]), "artist": tokens(song["artist"])}
        text["q"] = text["title"] | text["artist"]
        if all(tokens(query) <= text[name] for name, query in fields.items() if query):
            found.append(song)
    return found if any(fields.values()) else []


def words(song):
    """Each line as (start, end, [(text, start, end)]): a word ends where the next one starts."""
    for start, end, line in song["lines"]:
        starts = [w[1] for w in line[1:]] + [end]
        yield start, end, [(text, at, until) for (text, at), until in zip(line, starts)]


def stamp(ms):
    return "%02d:%05.2f" % (ms // 60000, ms % 60000 / 1000)


def lrc(song, enhanced):
    out = ["[ar:%s]" % song["artist"], "[ti:%s]" % song["title"]]
    for start, end, line in words(song):
        if enhanced:
            out.append("[%s]%s<%s>" % (stamp(start), "".join("<%s>%s" % (stamp(at), t) for t, at, _ in line), stamp(end)))
        else:
            out.append("[%s]%s" % (stamp(start), "".join(t for t, _, _ in line)))
    return "\n".join(out) + "\n"


def lyricsfile(song):
    q = json.dumps
    out = ["version: '1.0'", "metadata:", "  title: " + q(song["title"]), "  artist: " + q(song["artist"]),
           "  duration_ms: %d" % song["duration_ms"], "lines:"]
    for start, end, line in words(song):
        out += ["  - text: " + q("".join(t for t, _, _ in line)), "    start_ms: %d" % start, "    end_ms: %d" % end,
                "    words:"]
        for text, at, until in line:
            out += ["      - text: " + q(text), "        start_ms: %d" % at, "        end_ms: %d" % until]
    out.append("plain: |")
    out += ["  " + "".join(t for t, _, _ in line) for _, _, line in words(song)]
    return "\n".join(out) + "\n"


def krc(song):
    out = ["[ar:%s]" % song["artist"], "[ti:%s]" % song["title"], "[language:eyJjb250ZW50IjpbXX0=]"]
    for start, end, line in words(song):
        out.append("[%d,%d]" % (start, end - start) + "".join(
            "<%d,%d,0>%s" % (at - start, until - at, t) for t, at, until in line))
    data = zlib.compress("\n".join(out).encode())
    return base64.b64encode(b"krc1" + bytes(b ^ KRC_KEY[i % 16] for i, b in enumerate(data))).decode()


def lrclib(song):
    return {"id": int(song["id"]), "trackName": song["title"], "artistName": song["artist"], "albumName": None,
            "duration": song["duration_ms"] / 1000, "instrumental": False,
            "plainLyrics": "\n".join("".join(t for t, _, _ in line) for _, _, line in words(song)),
            "syncedLyrics": lrc(song, enhanced=False), "lyricsfile": lyricsfile(song), "hasWordSync": True}


def by(name, value, provider):
    return next((s for s in CATALOGUE if s[name] == value and provider in s["providers"]), None)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        body, kind = None, "application/json"
        if url.path == "/api/search":
            body = [lrclib(s) for s in find("lrclib.net", title=query.get("track_name"),
                                            artist=query.get("artist_name"), q=query.get("q"))]
        elif url.path == "/search.json":
            body = {"hits": [{"title": s["title"], "artist": s["artist"], "duration": s["duration_ms"] // 1000,
                              "isrc": s["isrc"]} for s in find("lrc.red", q=query.get("q"))], "next": None}
        elif url.path.startswith("/s/") and url.path.endswith(".lrc"):
            song = by("isrc", url.path[3:-4], "lrc.red")
            body, kind = (lrc(song, enhanced=True), "text/plain") if song else (None, kind)
        elif url.path == "/search":
            body = {"candidates": [{"id": s["id"], "accesskey": "K" + s["id"], "song": s["title"], "singer": s["artist"],
                                    "duration": s["duration_ms"]} for s in find("KuGou", q=query.get("keyword"))]}
        elif url.path == "/download":
            song = by("id", query.get("id"), "KuGou")
            body = {"content": krc(song)} if song and query.get("accesskey") == "K" + song["id"] else None
        if body is None:
            self.send_error(404)
            return
        data = (body if isinstance(body, str) else json.dumps(body)).encode()
        self.send_response(200)
        self.send_header("Content-Type", kind + "; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_request(self, code="-", size="-"):
        print("GET", self.path, code, flush=True)

    def log_message(self, format, *args):
        pass


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("listening on http://127.0.0.1:%d" % server.server_port, flush=True)
    server.serve_forever()
