#!/usr/bin/env python3
"""Stand-in for the exam backend (/api/v1/mj/...), for runs and tests on this machine.

A small working replacement of the real server, which cannot be had here: state lives in
memory, loaded at start from seed.json beside this file, and every answer is computed from the
requests. SMS, payment and face matching are plain stand-ins: send-code answers sms_sent:false
with a debug_code, an order gets a payment link and stays unpaid, and the first face photo of a
user enrols while later ones match.

    python3 stubs/backend.py [--port 18080]
"""
import argparse, json, os, random, re, secrets, threading, time
from email.parser import BytesParser
from email.policy import HTTP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PREFIX = "/api/v1/mj/"
CODE_CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ"
PWD_RULE = re.compile(r"^(?=.*[A-Za-z])(?=.*\d).{8,32}$")
LOCK = threading.Lock()


class State:
    def __init__(self, seed):
        self.users = {u["phone"]: dict(u) for u in seed["users"]}
        self.plans = seed["plans"]
        self.version = seed["app_version"]
        self.exams = {e["id"]: dict(e) for e in seed["exams"]}
        self.tokens = {}        # bearer token -> phone
        self.codes = {}         # (phone, purpose) -> sms code
        self.sessions = {}      # session id -> (phone, exam id)
        self.side = {}          # exam id -> {"token", "bound", "seen"}
        self.frames = []        # stored uploads: {"exam_id", "kind", "size"}
        self.faces = {}         # phone -> enrolled photo size
        self.consents = set()
        self.orders = []
        self.paid = set()       # (phone, exam id); payment is a stand-in, nothing becomes paid


def ok(data=None, **extra):
    return 200, dict({"code": 0, "data": data}, **extra)


def fail(message, code=1, data=None):
    body = {"code": code, "message": message}
    if data is not None:
        body["data"] = data
    return 200, body


def exam_row(e):
    keys = ("id", "title", "description", "duration_minutes", "price", "qualification_mode", "pass_rate", "exam_type")
    return {k: e[k] for k in keys}


class Handler(BaseHTTPRequestHandler):
    state = None

    def log_message(self, fmt, *args):
        pass

    def do_GET(self):
        self.handle_request("GET")

    def do_POST(self):
        self.handle_request("POST")

    def handle_request(self, method):
        path = urlparse(self.path).path
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        try:
            with LOCK:
                status, body = self.route(method, path[len(PREFIX):] if path.startswith(PREFIX) else None, raw)
        except Exception as e:  # a bad request body
            status, body = 400, {"detail": "请求格式错误: %s" % e}
        out = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(out)))
        self.end_headers()
        self.wfile.write(out)

    # ---- request bodies ----
    def body(self, raw):
        ctype = self.headers.get("Content-Type", "")
        if ctype.startswith("application/json"):
            return json.loads(raw or b"{}")
        if ctype.startswith("multipart/form-data"):
            msg = BytesParser(policy=HTTP).parsebytes(b"Content-Type: " + ctype.encode() + b"\r\n\r\n" + raw)
            fields = {}
            for part in msg.iter_parts():
                name = part.get_param("name", header="content-disposition")
                payload = part.get_payload(decode=True) or b""
                fields[name] = payload if part.get_filename() else payload.decode("utf-8")
            return fields
        return {k: v[0] for k, v in parse_qs(raw.decode("utf-8"), keep_blank_values=True).items()}

    def user(self):
        auth = self.headers.get("Authorization", "")
        return self.state.tokens.get(auth[7:]) if auth.startswith("Bearer ") else None

    # ---- routes ----
    def route(self, method, p, raw):
        s = self.state
        if p is None:
            return 404, {"detail": "Not Found"}
        b = self.body(raw) if method == "POST" else {}
        # public calls
        if p == "auth/send-code":
            phone, purpose = b.get("phone", ""), b.get("purpose", "login")
            if not re.fullmatch(r"1\d{10}", phone):
                return fail("手机号格式不正确")
            if purpose == "reset" and phone not in s.users:
                return fail("该手机号未注册")
            code = "%06d" % random.randint(0, 999999)
            s.codes[(phone, purpose)] = code
            return ok(None, sms_sent=False, debug_code=code)
        if p == "auth/login":
            phone = b.get("phone", "")
            if "password" in b:
                u = s.users.get(phone)
                if not u or not u.get("password") or u["password"] != b["password"]:
                    return fail("手机号或密码错误")
            else:
                if not b.get("code") or s.codes.get((phone, "login")) != b.get("code"):
                    return fail("验证码错误或已过期")
                del s.codes[(phone, "login")]
                s.users.setdefault(phone, {"phone": phone, "password": "", "credits_remaining": 0, "credits_total": 0})
            token = secrets.token_hex(16)
            s.tokens[token] = phone
            return ok({"token": token, "phone": phone})
        if p == "auth/password/reset":
            phone = b.get("phone", "")
            if not b.get("code") or s.codes.get((phone, "reset")) != b.get("code"):
                return fail("验证码错误或已过期")
            if not PWD_RULE.match(b.get("new_password", "")):
                return fail("密码需 8-32 位，且同时包含字母和数字")
            del s.codes[(phone, "reset")]
            s.users[phone]["password"] = b["new_password"]
            return ok()
        if p == "app/version":
            v = s.version
            return ok({"version": v["version"], "notes": v["notes"], "url": "http://%s%s" % (self.headers.get("Host"), v["path"])})
        if p == "square/list":
            return ok([exam_row(e) for e in s.exams.values() if e["exam_type"] == "open" and e["promote"]])
        if p == "exam/enter":
            e = self.by_code(b.get("exam_code", ""))
            if not e:
                return fail("考试号不存在")
            checks = [{"name": "人脸核验", "required": True}, {"name": "摄像头权限", "required": True},
                      {"name": "副机位连接", "required": e["dual_camera"] == 1}, {"name": "网络测速", "required": False}]
            return ok({"exam_id": e["id"], "exam_code": e["code"], "title": e["title"], "duration_minutes": e["duration_minutes"],
                       "pass_rate": e["pass_rate"], "time_info": e["time_info"], "checks": checks})
        if p in ("side-cam/bind", "side-cam/heartbeat"):
            sc = s.side.get(int(b.get("exam_id") or 0))
            if not sc or sc["token"] != b.get("token"):
                return fail("配对码无效或已过期")
            sc["bound"], sc["seen"] = True, time.time()
            return ok({"online": True})
        if p == "upload-capture":
            exam_id = int(b.get("exam_id") or 0)
            sc = s.side.get(exam_id)
            if b.get("kind") == "side" and (not sc or sc["token"] != b.get("token")):
                return fail("配对码无效")
            if not b.get("file"):
                return fail("画面为空")
            if sc:
                sc["seen"] = time.time()
            s.frames.append({"exam_id": exam_id, "kind": b.get("kind"), "size": len(b["file"])})
            return ok({"frames": sum(1 for f in s.frames if f["exam_id"] == exam_id)})

        # calls that need a signed-in user
        phone = self.user()
        if not phone:
            return 401, {"detail": "未登录或登录已过期"}
        u = s.users[phone]
        if p == "auth/password/status":
            return ok({"has_password": bool(u.get("password"))})
        if p == "auth/password/set":
            if u.get("password") and b.get("old_password") != u["password"]:
                return fail("原密码错误")
            if not PWD_RULE.match(b.get("new_password", "")):
                return fail("密码需 8-32 位，且同时包含字母和数字")
            u["password"] = b["new_password"]
            return ok()
        if p == "credits/balance":
            return ok({"remaining": u["credits_remaining"], "total": u["credits_total"]})
        if p == "credits/plans":
            return ok(s.plans)
        if p == "credits/order":
            plan = s.plans.get(b.get("plan_id"))
            if not plan:
                return fail("套餐不存在")
            order = {"order_id": "MJ%d%04d" % (int(time.time()), len(s.orders) + 1), "plan_id": b["plan_id"],
                     "amount": plan["price"], "status": "unpaid"}
            order["code_url"] = "http://%s/pay/%s" % (self.headers.get("Host"), order["order_id"])
            s.orders.append(order)
            return ok(order)
        if p == "exam/list":
            return ok([exam_row(e) for e in s.exams.values() if e["owner"] == phone])
        if p == "exam/create":
            title = (b.get("title") or "").strip()
            if not title:
                return fail("请填写考试名称")
            new_id = max(s.exams) + 1
            code = "".join(secrets.choice(CODE_CHARS) for _ in range(6))
            s.exams[new_id] = {"id": new_id, "owner": phone, "code": code, "title": title, "description": "",
                               "duration_minutes": int(b.get("duration_minutes") or 60), "price": float(b.get("price") or 0),
                               "qualification_mode": "none", "pass_rate": 60, "exam_type": b.get("exam_type", "invite"),
                               "promote": bool(b.get("promote")), "dual_camera": 0, "result_released": True,
                               "time_info": "随时可考", "questions": [], "applicants": []}
            return ok({"exam_id": new_id, "exam_code": code})
        if p == "exam/start":
            e = self.by_code(b.get("exam_code", ""))
            return self.start(phone, e) if e else fail("考试号不存在")
        if p == "face/consent":
            s.consents.add(phone)
            return ok({"consented": True})
        if p == "face/precheck":
            photo = b.get("file") or b""
            if phone not in s.consents:
                return fail("请先同意人脸信息采集")
            if not photo:
                return fail("照片为空，请重拍")
            if phone not in s.faces:
                s.faces[phone] = len(photo)
                return ok({"enrolled": True, "message": "已录入人脸基准"})
            return ok({"match": True, "message": "核验通过"})
        m = re.fullmatch(r"(?:exam|questions/list)/(\d+)(?:/(.+))?", p)
        e = s.exams.get(int(m.group(1))) if m else None
        if not e:
            return 404, {"detail": "考试不存在"}
        sub = m.group(2)
        if p.startswith("questions/list/"):
            return ok(e["questions"])
        if sub is None:
            return ok({"id": e["id"], "title": e["title"], "duration_minutes": e["duration_minutes"],
                       "pass_rate": e["pass_rate"], "dual_camera": e["dual_camera"], "price": e["price"]})
        if sub == "applicants":
            return ok(e["applicants"])
        if sub == "start":
            return self.start(phone, e)
        if sub == "submit":
            if s.sessions.get(b.get("session_id")) != (phone, e["id"]):
                return fail("考试会话无效，请重新进入考试")
            answers = json.loads(b.get("answers_body") or "{}")
            qs = e["questions"]
            correct = [q for q in qs if answers.get(str(q["id"])) == q["answer"]]
            full = sum(q["score"] for q in qs) or 1
            score = round(100.0 * sum(q["score"] for q in correct) / full, 1)
            del s.sessions[b["session_id"]]
            return ok({"score": score, "correct": len(correct), "total": len(qs), "passed": score >= e["pass_rate"],
                       "result_released": e["result_released"],
                       "message": "" if e["result_released"] else "答卷已提交，成绩待主考方审核后发布"})
        if sub == "side-cam/token":
            token = "".join(secrets.choice(CODE_CHARS) for _ in range(8))
            s.side[e["id"]] = {"token": token, "bound": False, "seen": 0}
            return ok({"token": token, "qr": "belvelin://sidecam?exam_id=%d&token=%s" % (e["id"], token)})
        if sub == "side-cam/status":
            sc = s.side.get(e["id"])
            return ok({"online": bool(sc and sc["bound"] and time.time() - sc["seen"] < 60)})
        return 404, {"detail": "Not Found"}

    def by_code(self, code):
        return next((e for e in self.state.exams.values() if e["code"] == code.strip().upper()), None)

    def start(self, phone, e):
        if e["price"] > 0 and (phone, e["id"]) not in self.state.paid:
            return fail("考试费 ¥%g 尚未缴纳" % e["price"], data={"need_pay": True})
        sid = secrets.token_hex(8)
        self.state.sessions[sid] = (phone, e["id"])
        return ok({"session_id": sid})


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=int(os.environ.get("BACKEND_PORT", 18080)))
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    a = ap.parse_args()
    with open(a.seed, encoding="utf-8") as f:
        Handler.state = State(json.load(f))
    server = ThreadingHTTPServer(("127.0.0.1", a.port), Handler)
    print("backend stand-in on http://127.0.0.1:%d%s" % (a.port, PREFIX), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
