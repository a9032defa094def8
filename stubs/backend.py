#!/usr/bin/env python3
# Stand-in for the app's HTTP backend (the okws/... endpoints) on 127.0.0.1:8081, for runs and tests.
# Python 3 standard library only; started by stubs/start. State lives in /tmp/ok-servers:
#   users.json               users by userNo (mobile, nickName, last place), kept by this server
#   sms/<mobile>_<bType>     the last SMS or voice code sent (stand-in for the SMS gateway)
#   orders/<userNo>.json     a JSON array of that user's orders, newest first (a run fills it)
#   version.json             the newest app version (else stubs/data/version.json); files/app/ holds its file
#   files/img, files/voice   uploaded chat files, served under /okws/files/
# Accounts themselves (userNo@chatservice.example and their passwords) are kept by prosody.
import json
import os
import random
import re
import subprocess
import threading
import time
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
STATE = "/tmp/ok-servers"
CONFIG = os.path.join(HERE, "prosody.cfg.lua")
USER_HOST = "chatservice.example"
CODE_LIFE = 30 * 60
lock = threading.Lock()


def path(*parts):
	return os.path.join(STATE, *parts)


def load(name, default):
	try:
		with open(name, encoding="utf-8") as f:
			return json.load(f)
	except (OSError, ValueError):
		return default


def save(name, value):
	os.makedirs(os.path.dirname(name), exist_ok=True)
	with open(name + ".tmp", "w", encoding="utf-8") as f:
		json.dump(value, f, ensure_ascii=False, indent=1)
	os.replace(name + ".tmp", name)


def ok(**fields):
	answer = {"code": 0, "eCode": 0, "msg": "成功"}
	answer.update(fields)
	return answer


def fail(msg):
	return {"code": 1, "eCode": 1, "msg": msg}


def prosodyctl(args, stdin=None):
	r = subprocess.run(["prosodyctl", "--config", CONFIG] + args, input=stdin, text=True,
			capture_output=True, timeout=60)
	return r.returncode == 0


class Users:
	def __init__(self):
		self.data = load(path("users.json"), {"next": 100001, "users": {}})
		self.users = self.data["users"]

	def by_mobile(self, mobile):
		for no, u in self.users.items():
			if u["mobile"] == mobile:
				return no
		return None

	def create(self, mobile, pwd, nick):
		no = str(self.data["next"])
		if not prosodyctl(["register", no, USER_HOST, pwd]):
			return None
		self.data["next"] += 1
		self.users[no] = {"mobile": mobile, "nickName": nick}
		self.save()
		return no

	def save(self):
		save(path("users.json"), self.data)


def valid_mobile(m):
	return re.match(r"^1\d{10}$", m or "") is not None


def valid_pwd(p):
	return re.match(r"^[A-Za-z0-9]{6,16}$", p or "") is not None


def code_file(mobile, btype):
	return path("sms", "%s_%s" % (mobile, btype))


def check_code(mobile, btype, code):
	name = code_file(mobile, btype)
	try:
		with open(name) as f:
			sent = f.read().strip()
		fresh = time.time() - os.path.getmtime(name) < CODE_LIFE
	except OSError:
		return False
	return fresh and code != "" and code == sent


def invites():
	with open(os.path.join(HERE, "data", "invites.txt")) as f:
		return set(line.strip() for line in f if line.strip())


def butler():
	return load(os.path.join(HERE, "data", "butler.json"), {})


def get_user_info(p, users, base):
	mobile = p.get("mobile", "")
	if not mobile:
		return fail("请输入手机号")
	no = users.by_mobile(mobile)
	if no is None:
		return fail("该手机号还没有注册")
	return ok(data={"userNo": no, "nickName": users.users[no]["nickName"], "mobile": mobile})


def invite_valid(p, users, base):
	if p.get("inviteNo", "") not in invites():
		return fail("邀请码无效，请输入正确的邀请码")
	return ok()


def send_valid_code(p, users, base):
	mobile, btype, stype = p.get("mobile", ""), p.get("bType", ""), p.get("smsType", "1")
	if btype == "1":
		if not valid_mobile(mobile):
			return fail("请输入正确的手机号")
		if users.by_mobile(mobile):
			return fail("该手机号已经注册")
	elif btype == "2":
		if users.by_mobile(mobile) is None:
			return fail("该手机号还没有注册")
	else:
		return fail("参数错误")
	if stype not in ("1", "2"):
		return fail("参数错误")
	code = "%06d" % random.randint(0, 999999)
	os.makedirs(path("sms"), exist_ok=True)
	with open(code_file(mobile, btype), "w") as f:
		f.write(code + "\n")
	with open(path("sms.log"), "a") as f:
		f.write("%s mobile=%s bType=%s smsType=%s code=%s\n"
				% (time.strftime("%Y-%m-%d %H:%M:%S"), mobile, btype, stype, code))
	return ok(msg="验证码已发送")


def reg(p, users, base):
	mobile, pwd, nick = p.get("mobile", ""), p.get("pwd", ""), p.get("nickName", "").strip()
	if not nick:
		return fail("请输入昵称")
	if not valid_mobile(mobile):
		return fail("请输入正确的手机号")
	if not valid_pwd(pwd):
		return fail("请输入6~16个英文字符或数字的密码")
	if p.get("inviteNo", "") not in invites():
		return fail("邀请码无效，请输入正确的邀请码")
	if users.by_mobile(mobile):
		return fail("该手机号已经注册")
	if not check_code(mobile, "1", p.get("smsCode", "")):
		return fail("验证码错误或已过期")
	no = users.create(mobile, pwd, nick)
	if no is None:
		return fail("注册失败，请稍后再试")
	os.remove(code_file(mobile, "1"))
	return ok(userNo=no, data={"userNo": no})


def reset_pwd(p, users, base):
	no, pwd = p.get("userNo", ""), p.get("pwd", "")
	if no not in users.users:
		return fail("用户不存在")
	if not valid_pwd(pwd):
		return fail("请输入6~16个英文字符或数字的密码")
	mobile = users.users[no]["mobile"]
	if not check_code(mobile, "2", p.get("smsCode", "")):
		return fail("验证码错误或已过期")
	if not prosodyctl(["passwd", no + "@" + USER_HOST], "%s\n%s\n" % (pwd, pwd)):
		return fail("修改密码失败，请稍后再试")
	os.remove(code_file(mobile, "2"))
	return ok()


def known_user(p, users):
	no = p.get("userNo", "")
	return no if no in users.users else None


def mod_nick_name(p, users, base):
	no, nick = known_user(p, users), p.get("nickName", "").strip()
	if no is None:
		return fail("用户不存在")
	if not nick:
		return fail("请输入昵称")
	users.users[no]["nickName"] = nick
	users.save()
	return ok()


def orders_of(no):
	return load(path("orders", no + ".json"), [])


def order_list(p, users, base):
	no = known_user(p, users)
	if no is None:
		return fail("用户不存在")
	try:
		num, size = int(p.get("pageNum") or 1), int(p.get("pageSize") or 10)
	except ValueError:
		return fail("参数错误")
	if num < 1 or size < 1:
		return fail("参数错误")
	return ok(result=orders_of(no)[(num - 1) * size:num * size])


def order_detail(p, users, base):
	order_no = p.get("orderNo", "")
	owners = [p["userNo"]] if p.get("userNo") else list(users.users)
	for no in owners:
		for order in orders_of(no):
			if order_no and str(order.get("orderNo")) == order_no:
				return ok(data=order)
	return fail("订单不存在")


def check_ver(p, users, base):
	newest = load(path("version.json"), None) or load(os.path.join(HERE, "data", "version.json"), {})
	try:
		current = int(p.get("versionNo") or p.get("platVer") or 0)
	except ValueError:
		return fail("参数错误")
	if int(newest.get("versionNo", 0)) <= current:
		return ok(msg="你已经是最新版本了")
	return ok(url=base + "okws/files/app/" + newest["file"], remark=newest.get("remark", ""),
			updateEnforce=int(newest.get("updateEnforce", 0)))


def system_path(p, users, base):
	return ok(imImg=base + "okws/files/img/", imAudio=base + "okws/files/voice/")


def custom_service(p, users, base):
	if known_user(p, users) is None:
		return fail("用户不存在")
	node = butler().get("node", "")
	return ok(data={"code": 1 if node else 0, "content": node})


def upload(p, users, base, files):
	no = known_user(p, users)
	if no is None:
		return fail("用户不存在")
	field, folder = {"1": ("img", "img"), "2": ("lbsImg", "img"), "3": ("voice", "voice")}.get(
			p.get("imgType", ""), (None, None))
	if field not in files or not files[field][1]:
		return fail("上传文件为空")
	name = os.path.basename(p.get("uploadfile") or files[field][0]) or "file"
	fname = "%s_%d_%s" % (no, int(time.time() * 1000), re.sub(r"[^\w.-]", "_", name))
	os.makedirs(path("files", folder), exist_ok=True)
	with open(path("files", folder, fname), "wb") as f:
		f.write(files[field][1])
	return ok(fname=fname)


def client_sync(p, users, base):
	no = known_user(p, users)
	if no is None:
		return fail("用户不存在")
	try:
		lat, lon = float(p.get("lat", "")), float(p.get("lon", ""))
	except ValueError:
		return fail("位置信息错误")
	users.users[no]["place"] = {"lat": lat, "lon": lon, "getChannel": p.get("getChannel", ""),
			"brand": p.get("brand", ""), "time": time.strftime("%Y-%m-%d %H:%M:%S")}
	users.save()
	return ok()


def admin_user(p, users, base):
	"""Makes a user without SMS code or invite (for tests): mobile, pwd, nickName -> userNo."""
	mobile, pwd = p.get("mobile", ""), p.get("pwd", "")
	if not valid_mobile(mobile) or not valid_pwd(pwd):
		return fail("参数错误")
	if users.by_mobile(mobile):
		return fail("该手机号已经注册")
	no = users.create(mobile, pwd, p.get("nickName", "") or mobile)
	return ok(userNo=no) if no else fail("注册失败")


ROUTES = {
	"okws/user/getUserInfo/V1": get_user_info,
	"okws/user/inviteValid/V1": invite_valid,
	"okws/user/sendValidCode/V1": send_valid_code,
	"okws/user/reg/V1": reg,
	"okws/user/resetPwd/V1": reset_pwd,
	"okws/user/modNickName/V1": mod_nick_name,
	"okws/order/list/V1": order_list,
	"okws/order/detail/V1": order_detail,
	"okws/api/checkVer/V1": check_ver,
	"okws/im/systemPath/V1": system_path,
	"okws/im/customService/V1": custom_service,
	"okws/im/upload/V1": upload,
	"okws/client/clientSync/V1": client_sync,
	"admin/user": admin_user,
}


def multipart(body, ctype):
	boundary = re.search(r'boundary="?([^";]+)"?', ctype).group(1).encode()
	fields, files = {}, {}
	for chunk in body.split(b"--" + boundary)[1:]:
		if chunk.startswith(b"--"):
			break
		head, _, data = chunk.partition(b"\r\n\r\n")
		if data.endswith(b"\r\n"):
			data = data[:-2]
		head = head.decode("utf-8", "replace")
		name = re.search(r'[; ]name="([^"]*)"', head)
		filename = re.search(r'filename="([^"]*)"', head)
		if name and filename:
			files[name.group(1)] = (filename.group(1), data)
		elif name:
			fields[name.group(1)] = data.decode("utf-8", "replace")
	return fields, files


class Handler(BaseHTTPRequestHandler):
	def do_GET(self):
		url = urllib.parse.urlsplit(self.path)
		m = re.match(r"^/okws/files/(img|voice|app)/([^/]+)$", url.path)
		if m:
			name = path("files", m.group(1), os.path.basename(urllib.parse.unquote(m.group(2))))
			if os.path.isfile(name):
				with open(name, "rb") as f:
					data = f.read()
				self.send_response(200)
				self.send_header("Content-Type", "application/octet-stream")
				self.send_header("Content-Length", str(len(data)))
				self.end_headers()
				self.wfile.write(data)
				return
			self.send_error(404)
			return
		self.answer(url, b"", "")

	def do_POST(self):
		body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
		self.answer(urllib.parse.urlsplit(self.path), body, self.headers.get("Content-Type", ""))

	def answer(self, url, body, ctype):
		route = ROUTES.get(url.path.strip("/"))
		if route is None:
			self.send_error(404)
			return
		params = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
		files = {}
		if ctype.startswith("multipart/"):
			fields, files = multipart(body, ctype)
			params.update(fields)
		elif body:
			params.update(urllib.parse.parse_qsl(body.decode("utf-8", "replace"), keep_blank_values=True))
		# "sign" is made with the app's key; it is accepted as it comes.
		base = "http://%s/" % (self.headers.get("Host") or "127.0.0.1:8081")
		with lock:
			users = Users()
			if route is upload:
				result = upload(params, users, base, files)
			else:
				result = route(params, users, base)
		data = json.dumps(result, ensure_ascii=False).encode("utf-8")
		self.send_response(200)
		self.send_header("Content-Type", "application/json;charset=UTF-8")
		self.send_header("Content-Length", str(len(data)))
		self.end_headers()
		self.wfile.write(data)


if __name__ == "__main__":
	os.makedirs(STATE, exist_ok=True)
	ThreadingHTTPServer(("127.0.0.1", 8081), Handler).serve_forever()
