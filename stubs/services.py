#!/usr/bin/env python3
"""Stand-in for GitLab (API v4), GitHub (REST API) and Slack (Web API), for runs and tests on this
machine: only the calls tds-ci makes. State comes from the seed file and from what it is sent; every
message, upload, release and asset it takes in is appended as a JSON line to OUT/received.jsonl, and
uploaded files are saved under OUT.

    python3 stubs/services.py --port N --data stubs/data.json --out DIR
"""
import argparse, json, os, re, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body, headers=None):
        data = json.dumps(body).encode()
        self.send_response(code)
        for key, value in {"Content-Type": "application/json", "Content-Length": len(data), **(headers or {})}.items():
            self.send_header(key, str(value))
        self.end_headers()
        self.wfile.write(data)

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def record(self, kind, **fields):
        with lock:
            with open(os.path.join(OUT, "received.jsonl"), "a", encoding="utf-8") as f:
                f.write(json.dumps({"kind": kind, **fields}, ensure_ascii=False) + "\n")

    def save(self, name, data):
        path = os.path.join(OUT, os.path.basename(name))
        with open(path, "wb") as f:
            f.write(data)
        return path

    def do_GET(self):
        self.route()

    def do_POST(self):
        self.route()

    def route(self):
        url = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(url.query).items()}
        for prefix, handle in (("/gitlab/api/v4/", self.gitlab), ("/github/", self.github), ("/slack/api/", self.slack)):
            if url.path.startswith(prefix):
                return handle(url.path[len(prefix):])
        self.send(404, {"message": "Not Found"})

    # GitLab: projects, their merge requests and tags, in pages.
    def gitlab(self, path):
        if self.headers.get("PRIVATE-TOKEN") != DATA["gitlab"]["token"]:
            return self.send(401, {"message": "401 Unauthorized"})
        m = re.fullmatch(r"projects/([^/]+)(/merge_requests|/repository/tags)?", path)
        key = unquote(m.group(1)) if m else None
        project = next((p for p in DATA["gitlab"]["projects"] if key in (str(p["id"]), p["path"])), None)
        if project is None:
            return self.send(404, {"message": "404 Project Not Found"})
        if m.group(2) is None:
            return self.send(200, {"id": project["id"], "path_with_namespace": project["path"], "name": project["path"].split("/")[-1]})
        if m.group(2) == "/merge_requests":
            state = self.query.get("state", "all")
            items = [dict(mr, iid=i + 1, project_id=project["id"]) for i, mr in enumerate(project["merge_requests"])
                     if state in ("all", mr["state"])]
        else:
            items = [{"name": tag} for tag in project["tags"]]
        page, per_page = int(self.query.get("page", 1)), int(self.query.get("per_page", 20))
        pages = max(1, -(-len(items) // per_page))
        self.send(200, items[(page - 1) * per_page:page * per_page], {
            "X-Page": page, "X-Per-Page": per_page, "X-Total": len(items), "X-Total-Pages": pages,
            "X-Next-Page": page + 1 if page < pages else ""})

    # GitHub: repositories, releases and their assets.
    def github(self, path):
        token = self.headers.get("Authorization", "").split(" ")[-1]
        if token != DATA["github"]["token"]:
            return self.send(401, {"message": "Bad credentials"})
        if path == "user":
            return self.send(200, {"login": "tds-ci-bot", "id": 1})
        m = re.fullmatch(r"(uploads/)?repos/([^/]+/[^/]+)(/releases)?(?:/(\d+)/assets)?", path)
        if not m or m.group(2) not in DATA["github"]["repos"]:
            return self.send(404, {"message": "Not Found"})
        repo, base = m.group(2), "http://%s/github/" % self.headers["Host"]
        if m.group(1) and m.group(4):
            data, name = self.body(), self.query["name"]
            self.record("github_asset", repo=repo, release=int(m.group(4)), name=name, size=len(data), path=self.save(name, data))
            return self.send(201, {"id": int(time.time() * 1000), "name": name, "size": len(data), "state": "uploaded"})
        if self.command == "GET" and not m.group(3):
            return self.send(200, {"id": 1, "name": repo.split("/")[1], "full_name": repo, "owner": {"login": repo.split("/")[0]},
                                   "url": base + "repos/" + repo, "html_url": base + repo})
        release = json.loads(self.body() or b"{}")
        with lock:
            if any(r["repo"] == repo and r["tag_name"] == release.get("tag_name") for r in RELEASES):
                return self.send(422, {"message": "Validation Failed", "errors": [{"code": "already_exists", "field": "tag_name"}]})
            rid = len(RELEASES) + 1
            RELEASES.append({"repo": repo, "tag_name": release.get("tag_name")})
        self.record("github_release", repo=repo, id=rid, **release)
        self.send(201, dict(release, id=rid, url=base + "repos/%s/releases/%d" % (repo, rid), assets=[],
                            upload_url=base + "uploads/repos/%s/releases/%d/assets{?name,label}" % (repo, rid)))

    # Slack: chat.postMessage and files.upload.
    def slack(self, method):
        data, ctype = self.body(), self.headers.get("Content-Type", "")
        if "multipart/form-data" in ctype:
            boundary = ctype.split("boundary=")[1].strip('"').encode()
            fields = {}
            for part in data.split(b"--" + boundary)[1:-1]:
                head, _, value = part[2:-2].partition(b"\r\n\r\n")
                fields[re.search(rb'name="([^"]*)"', head).group(1).decode()] = value
            fields = {k: v if k == "file" else v.decode() for k, v in fields.items()}
        else:
            fields = {k: v[0] for k, v in parse_qs(data.decode()).items()}
        if self.headers.get("Authorization") != "Bearer " + DATA["slack"]["token"]:
            return self.send(200, {"ok": False, "error": "invalid_auth"})
        if method == "auth.test":
            return self.send(200, {"ok": True, "team_id": "T1", "user_id": "U1"})
        channel = fields.get("channel") or fields.get("channels", "")
        if method in ("chat.postMessage", "files.upload") and not set(channel.split(",")) <= set(DATA["slack"]["channels"]):
            return self.send(200, {"ok": False, "error": "channel_not_found"})
        ts = "%.6f" % time.time()
        if method == "chat.postMessage":
            self.record("slack_message", channel=channel, text=fields.get("text"), thread_ts=fields.get("thread_ts"), ts=ts)
            return self.send(200, {"ok": True, "channel": channel, "ts": ts, "message": {"text": fields.get("text"), "ts": ts}})
        if method == "files.upload":
            content = fields.pop("file", b"")
            self.record("slack_file", **fields, size=len(content), path=self.save(fields.get("filename", "upload"), content))
            return self.send(200, {"ok": True, "file": {"id": "F" + ts.replace(".", ""), "name": fields.get("filename"), "title": fields.get("title")}})
        self.send(404, {"ok": False, "error": "unknown_method"})


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, required=True)
    parser.add_argument("--data", required=True)
    parser.add_argument("--out", required=True)
    args = parser.parse_args()
    with open(args.data, encoding="utf-8") as f:
        DATA = json.load(f)
    OUT, RELEASES = args.out, []
    os.makedirs(OUT, exist_ok=True)
    ThreadingHTTPServer(("127.0.0.1", args.port), Handler).serve_forever()
