#!/usr/bin/env python3
"""A stand-in for the app's web API (garvivex_api.php and proxy.php), written from the app's calls
and models only (data/api, data/model and their callers); it is not the real service.
Every answer is computed from catalog.json beside this file; media and images are made in code.
Run: python3 stubs/server.py PORT   (listens on 127.0.0.1; PORT 0 picks a free one)
Env: GARVIVEX_LATEST_VERSION_CODE, the version code the update action announces (default 1)."""
import hashlib, hmac, json, os, re, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

SECRET = b"YOUR_APP_SECRET"  # GARVIVEX_APP_SECRET in utils/SecurityUtil.kt
PAGE, UG_PAGE, UG_RES = 10, 3, 720
CAT = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "catalog.json"), encoding="utf-8"))
MAIN = {t["id"]: t for t in CAT["titles"]}
UG, UGEP = {}, {}  # UGEP: episode id -> its series
for vj, items in CAT["ug"].items():
    for t in items:
        t["vj"] = vj
        UG[t["id"]] = t
        UGEP.update(dict.fromkeys(t.get("episodes", []), t))


class Err(Exception):
    def __init__(self, code, msg):
        self.code, self.msg = code, msg


def png(seed):  # a 2x3 PNG of one colour taken from seed
    c = hashlib.md5(seed.encode()).digest()[:3]
    chunk = lambda k, d: struct.pack(">I", len(d)) + k + d + struct.pack(">I", zlib.crc32(k + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 2, 3, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress((b"\0" + c * 2) * 3)) + chunk(b"IEND", b""))


def wav(res):  # a silent 8 kHz 16-bit mono WAV, its size set by the resolution
    n = res * 32
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, 8000, 16000, 2, 16)
            + b"data" + struct.pack("<I", n) + bytes(n))


def paged(items, page, n=PAGE):
    s = (max(page, 1) - 1) * n
    return {"items": items[s:s + n], "hasMore": s + n < len(items)}


def has_genre(t, g):
    return not g or g.strip().lower() in [x.strip().lower() for x in t["genre"].split(",")]


def label(r):
    return f"{r}p HD" if r >= 1080 else f"{r}p SD" if 480 <= r < 720 else f"{r}p"


class Handler(BaseHTTPRequestHandler):
    def log_request(self, code="-", size="-"):
        if isinstance(code, int) and code >= 400:
            super().log_request(code, size)

    def send(self, status, body, ctype="application/json; charset=utf-8", extra=()):
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        for k, v in extra:
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def json(self, obj, status=200):
        self.send(status, json.dumps(obj, ensure_ascii=False).encode())

    def do_GET(self):
        url = urlsplit(self.path)
        path, self.q = url.path, {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        self.base = "http://" + (self.headers.get("Host") or "%s:%d" % self.server.server_address)
        if path.startswith("/img/") and path.endswith(".png"):
            return self.send(200, png(path[5:-4]), "image/png")
        m = re.fullmatch(r"/media/(.+?)(?:_s\d+e\d+)?_(\d+)\.mp4", path)
        if m:
            return self.media(m[1], int(m[2]))
        api = path.endswith("/projectx/cine_hub/garvivex_api.php")
        if not api and not path.endswith("/proxy.php"):
            return self.json({"code": 404, "message": "Not found"}, 404)
        t, sig = self.headers.get("X-GARVIVEX-TIME", ""), self.headers.get("X-GARVIVEX-SIG", "")
        want = hmac.new(SECRET, f"{self.path}|{t}".encode(), hashlib.sha256).hexdigest()
        if not t.isdigit() or not hmac.compare_digest(want, sig.lower()):
            return self.json({"code": 403, "message": "Invalid signature"}, 403)
        action = self.q.get("action", "")
        key = "msg" if action == "ug_stream" else "message"
        try:
            fn = getattr(self, ("a_" if api else "p_") + action, None)
            if fn is None:
                raise Err(400, f"Unknown action '{action}'")
            self.json({"code": 0, key: "success", "data": fn()})
        except Err as e:
            self.json({"code": e.code, key: e.msg, "data": None}, 400 if e.code == 400 else 200)
        except ValueError as e:  # a number parameter that is not one
            self.json({"code": 400, key: str(e), "data": None}, 400)

    do_HEAD = do_GET

    # ── helpers ──
    def need(self, k):
        if not self.q.get(k):
            raise Err(400, f"Missing parameter '{k}'")
        return self.q[k]

    def num(self, k, default=None):
        v = self.q.get(k)
        return int(v) if v else default

    def img(self, name):
        return f"{self.base}/img/{name}.png"

    def link(self, sid, res, tag=""):
        return f"{self.base}/media/{sid}{tag}_{res}.mp4"

    def title(self, sid, d=MAIN):
        if sid not in d:
            raise Err(404, f"Subject '{sid}' not found")
        return d[sid]

    def movie(self, t):
        return {"subjectId": t["id"], "subjectType": 2 if "se" in t else 1, "title": t["title"],
                "releaseDate": t["date"], "duration": t["dur"], "genre": t["genre"], "description": t["desc"],
                "cover": {"url": self.img(t["id"])},
                # The other uploads of the same title
                "alternateIds": [o["id"] for o in CAT["titles"] if o["title"] == t["title"] and o is not t]}

    def detail(self, t, **kw):
        d = {"subjectId": t["id"], "subjectType": 2 if "se" in t or "episodes" in t else 1, "title": t["title"],
             "description": t.get("desc"), "releaseDate": t["date"], "genre": t["genre"],
             "cover": {"url": self.img(t["id"])}, "stills": {"url": self.img(t["id"] + "_still")},
             "imdbRatingValue": t.get("rate"), "contentRating": t.get("age", "PG-13"),
             "countryName": t.get("country", "United States"), "language": t.get("lang", "English"),
             "seNum": t.get("se", 0), "staffList": [], "subtitles": "en",
             "viewers": int(float(t.get("rate", 0)) * 1000),
             "resourceDetectors": [{"resourceId": t["id"], "totalEpisode": t.get("eps", 0), "resourceLink": None, "source": "stub"}],
             "available_resolutions": ",".join(map(str, t.get("res", []))), "episodes": None}
        d.update(kw)
        return d

    def listing(self, pred, key=None):
        items = [t for t in CAT["titles"] if pred(t)]
        if key:
            items.sort(key=key, reverse=True)
        p = paged(items, self.num("page", 1))
        return {"items": [self.movie(t) for t in p["items"]], "hasMore": p["hasMore"]}

    def media(self, sid, res):
        t = MAIN.get(sid) or UG.get(sid) or UGEP.get(sid)
        if t is None or res not in t.get("res", [UG_RES]):
            return self.json({"code": 404, "message": "No such media"}, 404)
        data, size = wav(res), res * 32 + 44
        hdr = [("Accept-Ranges", "bytes")]
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if not m or not (m[1] or m[2]):
            return self.send(200, data, "audio/wav", hdr)
        a, b = (int(m[1]), int(m[2]) if m[2] else size - 1) if m[1] else (max(0, size - int(m[2])), size - 1)
        b = min(b, size - 1)
        if a > b:
            return self.send(416, b"", "audio/wav", hdr + [("Content-Range", f"bytes */{size}")])
        self.send(206, data[a:b + 1], "audio/wav", hdr + [("Content-Range", f"bytes {a}-{b}/{size}")])

    # ── garvivex_api.php ──
    def a_home(self):
        tab = self.num("tabId", 1)
        return self.listing(lambda t: t["tab"] == tab, key=lambda t: t["date"])

    def a_hero(self):
        top = sorted(CAT["titles"], key=lambda t: float(t["rate"]), reverse=True)[:5]
        return {"items": [self.movie(t) for t in top], "hasMore": False}

    def a_search(self):
        kw, tab, g = self.q.get("keyword", "").strip().lower(), self.num("tabId"), self.q.get("genre", "")
        return self.listing(lambda t: kw in t["title"].lower() and tab in (None, t["tab"]) and has_genre(t, g))

    def a_filter(self):
        tab, g = self.num("tabId", 2), self.q.get("genre", "")
        return self.listing(lambda t: t["tab"] == tab and has_genre(t, g))

    def a_detail(self):
        return self.detail(self.title(self.need("subjectId")))

    def episode_ok(self, t, ep):
        if "se" in t and ep is not None and not 1 <= ep <= t["eps"]:
            raise Err(404, f"Episode {ep} not found in '{t['title']}'")

    def a_stream(self):
        sid, _, extra = self.need("subjectId").partition("?")  # also takes the player's "id?season=S&episode=E"
        self.q.update({k: v[-1] for k, v in parse_qs(extra).items() if k not in self.q})
        t, res, se, ep = self.title(sid), self.num("resolution"), self.num("season"), self.num("episode")
        self.episode_ok(t, ep)
        tag = f"_s{se or 1}e{ep}" if "se" in t and ep else ""
        lst = [{"resourceLink": self.link(sid, r, tag), "resolution": r} for r in t["res"]]
        if not lst:
            raise Err(404, f"No stream for '{sid}' yet")
        lst.sort(key=lambda s: s["resolution"] != res)  # the asked resolution first, all others kept
        return {"list": lst}

    def a_resolutions(self):
        t = self.title(self.need("subjectId"))
        self.episode_ok(t, self.num("episode", 1))
        return {"resolutions": [{"resolution": r, "label": label(r), "totalEpisode": t.get("eps", 0)} for r in t["res"]]}

    def a_update(self):
        code, u = int(os.environ.get("GARVIVEX_LATEST_VERSION_CODE", "1")), CAT["update"]
        return {"latestVersionCode": code, "latestVersionName": f"{code}.0.0", "isRequired": u["required"],
                "releaseNotes": u["notes"], "updateUrl": self.base + u["path"]}

    # ── proxy.php (UG) ──
    def ugm(self, t):
        return {"subjectId": t["id"], "title": t["title"], "releaseDate": t["date"], "genre": t["genre"],
                "cover": self.img(t["id"]), "isSeries": "episodes" in t, "subjectType": 2 if "episodes" in t else 1,
                "vjname": t["vj"]}

    def p_ug_catalog(self):
        vj = self.q.get("vjname")
        if not vj:  # the whole catalog, one category per VJ
            return {"categories": [{"name": k, "movies": [self.ugm(t) for t in v]} for k, v in CAT["ug"].items()]}
        name = next((k for k in CAT["ug"] if k.lower() == vj.strip().lower()), None)
        if name is None:
            raise Err(404, f"Unknown VJ '{vj}'")
        page = paged(CAT["ug"][name], self.num("page", 1), UG_PAGE)["items"]
        return {"categories": [{"name": name, "movies": [self.ugm(t) for t in page]}]}

    def p_ug_stream(self):
        sid, ep = self.need("subjectId"), self.q.get("episode")
        if ep:  # an episode id without its "ugep_"; the app then sends subjectId "ug_0"
            t, target = self.title("ugep_" + ep, UGEP), "ugep_" + ep
        else:
            t = self.title(sid, UG)
            target = t.get("episodes", [sid])[0]  # a series without an episode plays its first
        return {"streamUrl": self.link(target, UG_RES), "resolution": UG_RES, "vjname": t["vj"],
                "qualities": [{"resolution": UG_RES, "label": f"{UG_RES}p"}]}

    def p_ug_detail(self):
        t = self.title(self.need("subjectId"), UG)
        eps = [{"subjectId": e, "title": f"Episode {n}", "vjname": t["vj"], "cover": {"url": self.img(e)},
                "streamUrl": self.link(e, UG_RES), "isUgandan": True} for n, e in enumerate(t.get("episodes", []), 1)]
        return self.detail(t, description=f"{t['title']}, translated by {t['vj']}.", imdbRatingValue=None,
                           contentRating=None, countryName="Uganda", language="Luganda", viewers=0,
                           seNum=1 if eps else 0, available_resolutions=str(UG_RES), episodes=eps or None,
                           resourceDetectors=[{"resourceId": t["id"], "totalEpisode": len(eps), "resourceLink": None, "source": t["vj"]}])

    def p_ug_search(self):
        kw = self.q.get("keyword", "").strip().lower()
        return {"items": [self.ugm(t) for t in UG.values() if kw in t["title"].lower()]}


if __name__ == "__main__":
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 0), Handler)
    print("stub listening on 127.0.0.1:%d" % srv.server_address[1], flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
