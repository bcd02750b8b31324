"""本机替身服务器，代替应用连不到的两个外部服务（只用 Python 3 标准库）：
- 音乐接口（ApiConfig.musicBaseUrl，默认 https://music-dl.example/）：api/?type=search|aggregateSearch|playlist|toplist|toplists|lrc|url|pic
- 用户接口（ApiConfig.userBaseUrl，这里是 user/ 路径）：init、sendCode、register、login、getUserInfo、setExtend、logout
数据来自同目录的 catalog.json，音频为 tone.mp3 / tone.flac，封面为 cover.png。
用法：python3 stubs/stub_server.py --port 0   （0 表示任选空闲端口，启动后打印所用端口）
"""
import argparse
import json
import os
import random
import secrets
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalog.json"), encoding="utf-8") as f:
    CATALOG = json.load(f)
SONGS = {(s["source"], s["id"]): s for s in CATALOG["songs"]}
SOURCES = ["netease", "kuwo", "qq"]

users = {}   # email -> {"uid", "password", "extend"}
codes = {}   # (email, type) -> 验证码
tokens = {}  # token -> email


def read_file(name):
    with open(os.path.join(HERE, name), "rb") as f:
        return f.read()


def song_json(song, base):
    api = f"{base}api/?source={song['source']}&id={song['id']}"
    return {"id": song["id"], "name": song["name"], "artist": song["artist"], "album": song["album"],
            "url": f"{api}&type=url&br=320k", "pic": f"{api}&type=pic", "lrc": f"{api}&type=lrc",
            "platform": song["source"]}


def matches(song, keyword):
    k = keyword.strip().lower()
    return bool(k) and any(k in song[field].lower() for field in ("name", "artist", "album"))


def find(kind, source, id_):
    return next((x for x in CATALOG[kind] if x["source"] == source and x["id"] == id_), None)


def music(q, base):
    """音乐接口：返回 (HTTP 状态, content-type, 内容)。JSON 形如 {code, message, data}，200 为成功。"""
    kind, source = q.get("type", ""), q.get("source", "")

    def ok(data):
        return 200, "application/json", {"code": 200, "message": "success", "data": data}

    def fail(code, message):
        return 200, "application/json", {"code": code, "message": message, "data": None}

    if kind in ("search", "aggregateSearch"):
        sources = SOURCES if kind == "aggregateSearch" else [source]
        try:
            limit, page = int(q.get("limit", 20)), int(q.get("page", 1))
        except ValueError:
            return fail(400, "参数错误")
        found = [song_json(s, base) for src in sources for s in CATALOG["songs"]
                 if s["source"] == src and matches(s, q.get("keyword", ""))]
        return ok({"keyword": q.get("keyword", ""), "results": found[(page - 1) * limit:page * limit]})
    if kind in ("playlist", "toplist"):
        entry = find(kind + "s", source, q.get("id", ""))
        if entry is None:
            return fail(404, "歌单不存在" if kind == "playlist" else "排行榜不存在")
        data = {"list": [song_json(SONGS[(source, sid)], base) for sid in entry["songs"]]}
        if kind == "playlist":
            data["info"] = {"name": entry["name"], "desc": entry["desc"]}
        return ok(data)
    if kind == "toplists":
        lists = [{"id": t["id"], "name": t["name"], "pic": f"{base}api/?source={source}&id={t['songs'][0]}&type=pic",
                  "updateFrequency": t["updateFrequency"], "url": f"{base}api/?source={source}&id={t['id']}&type=toplist"}
                 for t in CATALOG["toplists"] if t["source"] == source]
        if not lists:
            return fail(404, "不支持的音乐源")
        return ok({"list": lists, "source": source})
    song = SONGS.get((source, q.get("id", "")))
    if kind in ("lrc", "url", "pic") and song is None:
        return 404, "text/plain; charset=utf-8", "歌曲不存在".encode()
    if kind == "lrc":
        return 200, "text/plain; charset=utf-8", song["lrc"].encode()
    if kind == "url":
        if q.get("br", "320k").startswith("flac"):
            return 200, "audio/flac", read_file("tone.flac")
        return 200, "audio/mpeg", read_file("tone.mp3")
    if kind == "pic":
        return 200, "image/png", read_file("cover.png")
    return fail(400, "未知的 type")


def user(action, body):
    """用户接口：返回 {code, data, msg, sign, time}，0 为成功。"""

    def reply(code, msg, data=None):
        return {"code": code, "data": data, "msg": msg, "sign": "", "time": int(time.time())}

    if action == "init":
        return reply(0, "success", {k: CATALOG[k] for k in ("extend", "notice", "version")})
    if action == "sendCode":
        email, kind = body.get("email", ""), body.get("type", "")
        if "@" not in email:
            return reply(1, "邮箱格式不正确")
        if kind == "reg" and email in users:
            return reply(1, "该邮箱已注册")
        code = f"{random.randint(0, 999999):06d}"
        codes[(email, kind)] = code
        print(f"verify code for {email} ({kind}): {code}", flush=True)
        return reply(0, "验证码已发送")
    if action == "register":
        email = body.get("email", "")
        if email in users:
            return reply(1, "该邮箱已注册")
        if not body.get("code") or codes.get((email, "reg")) != body.get("code"):
            return reply(1, "验证码错误")
        if not body.get("password"):
            return reply(1, "密码不能为空")
        del codes[(email, "reg")]
        users[email] = {"uid": len(users) + 1, "password": body["password"], "extend": {}}
        return reply(0, "注册成功")
    if action == "login":
        email = body.get("account", "")
        account = users.get(email)
        if account is None or account["password"] != body.get("password"):
            return reply(1, "账号或密码错误")
        token = secrets.token_hex(16)
        tokens[token] = email
        info = {"uid": account["uid"], "email": email, "name": email.split("@")[0], "acctno": email}
        return reply(0, "登录成功", {"info": info, "state": "1", "token": token})
    email = tokens.get(body.get("token", ""))
    if action not in ("getUserInfo", "setExtend", "logout"):
        return reply(1, "未知的接口")
    if email is None:
        return reply(1, "登录已失效，请重新登录")
    account = users[email]
    if action == "getUserInfo":
        info = {"id": account["uid"], "name": email.split("@")[0], "email": email, "vipExpDate": None, "vipExpTime": None}
        extend = {"CloudBackup": account["extend"].get("CloudBackup")}
        return reply(0, "success", {"token": body["token"], "info": info, "extend": extend})
    if action == "setExtend":
        if not body.get("key"):
            return reply(1, "key 不能为空")
        account["extend"][body["key"]] = body.get("value")
        return reply(0, "保存成功")
    del tokens[body["token"]]
    return reply(0, "已退出登录")


class Handler(BaseHTTPRequestHandler):
    def handle_request(self, body):
        url = urlparse(self.path)
        base = f"http://{self.headers.get('Host')}/"
        if url.path.startswith("/user/"):
            status, ctype, content = 200, "application/json", user(url.path[len("/user/"):], body)
        elif url.path in ("/api", "/api/"):
            q = {k: v[0] for k, v in parse_qs(url.query).items()}
            status, ctype, content = music(q, base)
        else:
            status, ctype, content = 404, "text/plain; charset=utf-8", b"not found"
        if ctype == "application/json":
            content = json.dumps(content, ensure_ascii=False).encode()
            ctype += "; charset=utf-8"
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(content)))
        self.end_headers()
        self.wfile.write(content)

    def do_GET(self):
        self.handle_request({})

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw or b"{}")
        except ValueError:
            body = {}
        self.handle_request(body if isinstance(body, dict) else {})


if __name__ == "__main__":
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=8080)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print(f"stub server listening on port {server.server_address[1]}", flush=True)
    server.serve_forever()
