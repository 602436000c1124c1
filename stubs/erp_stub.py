#!/usr/bin/env python3
"""Stand-in for the ERP's OData API, so that the service can be run where the real ERP can't be had.

It serves the items, variants, variant attributes and pictures of stubs/erp_data.json on 127.0.0.1,
on the port, paths and Basic credentials that src/main/resources/application.properties names, and
answers only what the service asks. A PATCH on an item is kept in memory until the stand-in stops.
Start it with: python3 stubs/erp_stub.py
"""
import base64
import json
import re
import threading
from datetime import datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path
from urllib.parse import parse_qsl, unquote, urlsplit

HERE = Path(__file__).resolve().parent
SETTINGS = dict(
    (key.strip(), value.strip())
    for key, _, value in (
        line.partition("=")
        for line in (HERE.parent / "src/main/resources/application.properties").read_text().splitlines()
        if "=" in line and not line.lstrip().startswith("#")
    )
)
DATA = json.loads((HERE / "erp_data.json").read_text())
LOCK = threading.Lock()

BASE = urlsplit(SETTINGS["api.base_url"])
ITEMS = BASE.path + SETTINGS["api.resource.list_item"]
COLLECTIONS = {
    ITEMS: "items",
    BASE.path + SETTINGS["api.resource.list_item_variant"]: "itemVariants",
    BASE.path + SETTINGS["api.resource.list_attributs_variant"]: "itemVariantAttributes",
}
ITEM_KEY = re.compile(re.escape(ITEMS) + r"\(itemNo='((?:[^']|'')*)'\)")
PICTURE = re.compile(re.escape(urlsplit(SETTINGS["api.host"]).path) + r"\(([^)]*)\)/picture")
CONTENT = re.compile(re.escape(urlsplit(SETTINGS["api.base_url_beta"]).path) + r"\(([^)]*)\)/picture\(\1\)/content")
CREDENTIALS = "Basic " + base64.b64encode(
    f"{SETTINGS['api.username']}:{SETTINGS['api.password']}".encode()).decode()

# One clause of $filter: Field eq 'text' (two quotes inside stand for one), Field ge|le <date-time>
CLAUSE = re.compile(r"\s*(\w+)\s+(eq|ge|le)\s+('(?:[^']|'')*'|[^\s']+)\s*(?:and\s+|$)")


def instant(text):
    """A date-time such as 2024-05-01T10:15:30.12Z, with any number of fraction digits, in UTC."""
    match = re.fullmatch(r"(\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d)(?:\.(\d+))?Z", text)
    if not match:
        raise ValueError(f"not a date-time: {text}")
    fraction = (match[2] or "").ljust(6, "0")[:6]
    return datetime.strptime(match[1], "%Y-%m-%dT%H:%M:%S") + timedelta(microseconds=int(fraction))


def parse_filter(text):
    clauses, position = [], 0
    while position < len(text):
        match = CLAUSE.match(text, position)
        if not match:
            raise ValueError(f"unreadable $filter at: {text[position:]}")
        field, operator, value = match.groups()
        if value.startswith("'"):
            value = value[1:-1].replace("''", "'")
        elif operator == "eq":
            raise ValueError(f"eq takes a quoted text: {value}")
        clauses.append((field, operator, value))
        position = match.end()
    return clauses


def matches(row, clauses):
    for field, operator, value in clauses:
        if field not in row:
            return False
        if operator == "eq" and str(row[field]) != value:
            return False
        if operator == "ge" and instant(row[field]) < instant(value):
            return False
        if operator == "le" and instant(row[field]) > instant(value):
            return False
    return True


class Handler(BaseHTTPRequestHandler):

    def answer(self, status, body=b"", content_type="application/json"):
        if isinstance(body, (dict, list)):
            body = json.dumps(body).encode()
        elif isinstance(body, str):
            body, content_type = body.encode(), "text/plain"
        self.send_response(status)
        if status == 401:
            self.send_header("WWW-Authenticate", 'Basic realm="ERP stand-in"')
        if body:
            self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def authorized(self):
        if self.headers.get("Authorization") == CREDENTIALS:
            return True
        self.answer(401, {"error": {"message": "The credentials are wrong or missing."}})
        return False

    def body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        data = b""
        while size := int(self.rfile.readline().split(b";")[0], 16):
            data += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return data

    def do_GET(self):
        if not self.authorized():
            return
        url = urlsplit(self.path)
        path = unquote(url.path)
        query = dict(parse_qsl(url.query, keep_blank_values=True))
        if path in COLLECTIONS:
            try:
                clauses = parse_filter(query.get("$filter", ""))
                with LOCK:
                    rows = [row for row in DATA[COLLECTIONS[path]] if matches(row, clauses)]
                skip = int(query.get("$skip", 0))
                top = int(query["$top"]) if "$top" in query else len(rows)
            except ValueError as e:
                return self.answer(400, {"error": {"message": str(e)}})
            return self.answer(200, {"value": rows[skip:skip + top]})
        if path == ITEMS + "/$count":
            return self.answer(200, str(len(DATA["items"])))
        picture = PICTURE.fullmatch(path)
        if picture and picture[1] in DATA["pictures"]:
            return self.answer(200, {"id": picture[1], "contentType": DATA["pictures"][picture[1]]["contentType"]})
        content = CONTENT.fullmatch(path)
        if content and content[1] in DATA["pictures"]:
            found = DATA["pictures"][content[1]]
            return self.answer(200, base64.b64decode(found["content"]), found["contentType"])
        self.answer(404, {"error": {"message": f"Nothing at {path}"}})

    def do_PATCH(self):
        if not self.authorized():
            return
        key = ITEM_KEY.fullmatch(unquote(urlsplit(self.path).path))
        try:
            changes = json.loads(self.body() or b"{}")
        except ValueError as e:
            return self.answer(400, {"error": {"message": str(e)}})
        number = key[1].replace("''", "'") if key else None
        with LOCK:
            item = next((row for row in DATA["items"] if row["itemNo"] == number), None)
            if item is not None:
                item.update(changes)
        if item is None:
            return self.answer(404, {"error": {"message": f"No item {number}"}})
        self.answer(204)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", BASE.port), Handler)
    print(f"ERP stand-in listening on http://127.0.0.1:{BASE.port}", flush=True)
    server.serve_forever()
