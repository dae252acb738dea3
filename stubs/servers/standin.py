#!/usr/bin/python3
"""A plain stand-in, not the real service: the servers that the app signs in to and talks to
(auth with one-time passwords, UID, community IP, relay host, home configuration, SIP account,
push registration, the community gateway's services: family, video messages, phone book,
announcements, EV charging, gas, weather, area board, points, meter log) and the home's site
controller, which commands the home's devices and answers the
app over MQTT on <mqtt_service_url>/reqTo/sc. It keeps one home's state in memory, starting from
state.json, so that requests change what later requests read back.

HTTP and HTTPS share one port (a TLS client hello is detected); the app's host setting
belnorix.host.web points at it. MQTT goes through a broker (mosquitto). Run it with
/usr/bin/python3 (Debian's python3-paho-mqtt); start.sh starts it beside mosquitto.
Test hooks: GET /standin/state shows the state (pending one-time passwords included);
POST /standin/state merges a JSON object into it; POST /standin/device {"tag_id", "value"} is a
device changing by itself (an armed sensor then raises an alarm, a gas detector's flame starts its
count, the doorbell (cid 10901) rings at 100);
POST /standin/event {"topic", "func", "data"} makes the controller publish an event on
<mqtt_service_url>/<topic> (without func, data is the whole message).
"""
import argparse, base64, hashlib, json, os, re, secrets, socket, ssl, struct, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

import paho.mqtt.client as mqtt

LOCK = threading.RLock()
STATE = {}
TOKENS = {}    # access token -> uid
PENDING = {}   # otp/auth request token -> {"username", "otp", "prefix"}
FILES = {}     # path -> bytes uploaded through the gateway
SC = None
HERE = os.path.dirname(os.path.abspath(__file__))


def now():
    return time.strftime("%Y-%m-%d %H:%M:%S")


def account(key, value):
    return next((a for a in STATE["accounts"] if a[key] == value), None)


def new_token(uid):
    tok, sec = secrets.token_hex(16), secrets.token_hex(16)
    TOKENS[tok] = uid
    return {"response_code": "0", "access_token": tok, "access_token_secret": sec}


def result(code="000", desc="OK"):
    return {"ResultCode": code, "ResultDesc": desc}


def xml_string(text):
    return '<?xml version="1.0" encoding="utf-8"?>\n<string xmlns="http://tempuri.org/">%s</string>' % (
        text.replace("&", "&amp;").replace("<", "&lt;"))


def multipart(body, ctype):
    fields, files = {}, {}
    boundary = re.search(r'boundary="?([^";]+)"?', ctype).group(1).encode()
    for part in body.split(b"--" + boundary):
        head, _, data = part.partition(b"\r\n\r\n")
        name = re.search(rb'name="([^"]*)"', head)
        if not name:
            continue
        data = data[:-2] if data.endswith(b"\r\n") else data
        if b"filename=" in head:
            files[name.group(1).decode()] = data
        else:
            fields[name.group(1).decode()] = data.decode("utf-8", "replace")
    return fields, files


# ---- HTTP ----------------------------------------------------------------------------------

def auth_client(j):
    a = account("username", j.get("username"))
    if not a or a["password"] != j.get("password"):
        return {"response_code": "-1"}
    if a.get("otp"):
        otp_tok, auth_tok = secrets.token_hex(8), secrets.token_hex(8)
        PENDING[otp_tok] = PENDING[auth_tok] = {"username": a["username"]}
        return {"response_code": "2", "otp_request_token": otp_tok, "auth_request_token": auth_tok}
    return new_token(a["uid"])


def auth_request_otp(j):
    p = PENDING.get(j.get("otp_request_token"))
    check = base64.b64encode(hashlib.sha512(
        ("%s%s%s" % (j.get("otp_request_token"), j.get("nonce"), j.get("timestamp"))).encode()).digest()).decode()
    if not p or check != j.get("checksum"):
        return {"response_code": "-1"}
    p["otp"], p["prefix"] = "%06d" % secrets.randbelow(10 ** 6), secrets.token_hex(2).upper()
    user, _, domain = p["username"].partition("@")
    return {"response_code": "0", "target_email": user[:1] + "***@" + domain, "prefix": p["prefix"]}


def auth_with_otp(j):
    p = PENDING.get(j.get("auth_request_token"))
    a = account("username", j.get("username"))
    if (not p or not a or a["password"] != j.get("password") or p["username"] != a["username"]
            or p.get("otp") != j.get("otp") or p.get("prefix") != j.get("prefix")):
        return {"response_code": "-1"}
    for k in [k for k, v in PENDING.items() if v is p]:
        del PENDING[k]
    return new_token(a["uid"])


def home_config(uid, host):
    """The home's configuration; its uid is the asker's when the asker lives here. A url setting's
    {host} is the stand-in as the asker reached it."""
    conf = json.loads(json.dumps(STATE["config"]).replace("{host}", host))
    return dict(conf, uid=uid if account("uid", uid) else "", community_ip=host)


def gateway(svc, method, f, host=""):
    """The community gateway's .asmx services."""
    home = STATE
    if svc == "message.asmx":
        msgs = home["messages"]
        if method == "getmessagelist":
            page, per = int(f.get("page") or 0), int(f.get("numberPerPage") or 10)  # the app counts pages from 0
            return {"messageList": [message_view(m) for m in msgs[page * per:(page + 1) * per]],
                    "page": page, "totalPage": max(1, -(-len(msgs) // per))}
        if method == "getmessage":
            for i, m in enumerate(msgs):
                if m["messageID"] == f.get("messageID"):
                    m["isUnread"] = False
                    return dict(message_view(m), isFirst=i == 0, isLast=i == len(msgs) - 1)
            return None
        if method == "delmessagebyhouse":
            for m in msgs:
                if m["messageID"] == f.get("messageID"):
                    FILES.pop(m["url"] + m["ext"], None)
            home["messages"] = [m for m in msgs if m["messageID"] != f.get("messageID")]
            return result()
        if method == "getnewmessagecount":
            return xml_string(json.dumps({"content": sum(1 for m in msgs if m["isUnread"])}))
    if svc == "family.asmx":
        fam = home["family"]
        if method == "getfamilylist":
            return {"familyList": fam}
        if method == "getfamily":
            return next((m for m in fam if m["familyID"] == f.get("familyID")), None)
        if method == "delfamily":
            home["family"] = [m for m in fam if m["familyID"] != f.get("familyID")]
            return result()
    if svc == "phonebook.asmx":
        pb = home["phonebook"]
        if method == "getcommunityphonebookbyuid":
            return pb["community"]
        if method == "gethomephonebookbyuid":
            return pb["home"]
        if method == "getphonebookfavorite":
            return pb["favorite"]
        entry = next((e for e in pb["community"] + pb["home"] if e["SIP"] == f.get("sip")), None)
        if method == "addphonebookfavorite" and entry:
            if entry not in pb["favorite"]:
                pb["favorite"].append(entry)
            return result()
        if method == "delphonebookfavorite":
            pb["favorite"] = [e for e in pb["favorite"] if e["SIP"] != f.get("sip")]
            return result()
        return result("001", "no such number")
    if svc == "announcement.asmx" and method == "service":
        ann, cmd = home["announcements"], f.get("command")
        if cmd == "getAnnouncementListByPage":
            page, per = int(f.get("page") or 1), int(f.get("numberPerPage") or 10)
            rows = [{k: a[k] for k in ("announcementID", "type", "subject", "dateTime", "isUnread")}
                    for a in ann[(page - 1) * per:page * per]]
            return {"announcementList": rows, "page": page, "totalPage": max(1, -(-len(ann) // per))}
        if cmd == "getAnnouncement":
            for i, a in enumerate(ann):
                if a["announcementID"] == f.get("announcementID"):
                    a["isUnread"] = False
                    return dict(a, isFirst=i == 0, isLast=i == len(ann) - 1, deleted=False,
                                attachmentList=[dict(t, Url=absolute(t["Url"], host)) for t in a["attachmentList"]])
            return None
        if cmd == "deleteAnnouncement":
            home["announcements"] = [a for a in ann if a["announcementID"] != f.get("announcementID")]
            return result()
        if cmd == "getUnreadAnnouncement":
            return "%d,%d" % (sum(1 for a in ann if a["isUnread"]), len(ann))
    if svc == "carcharger.asmx":
        ev = home["ev_charging"]
        if method == "getchargeidlist":
            return xml_string(json.dumps({"chargeIdList": list(ev)}))
        if method == "chargestatusquery":
            page, per = int(f.get("currentPage") or 1), int(f.get("numberPerPage") or 4)
            return xml_string(json.dumps({"carChargeList": ev.get(f.get("chargeId"), [])[(page - 1) * per:page * per]}))
    if svc == "gas.asmx":
        gas = home["gas_periods"]
        if method == "getcurrentperiod":
            # a payment notice while the latest period has no reading yet
            return xml_string(json.dumps(dict(result() if not gas[-1]["Degree"] else result("001", "no open period"),
                                              gasperiod={"UID": f.get("uid"), "Period": gas[-1]["Period"],
                                                         "EndDate": gas[-1]["EndDate"]})))
        if method == "getperiodlist":
            return xml_string(json.dumps(dict(result(), periodlist=gas[-int(f.get("numberOfPeriod") or 6):])))
        if method == "addgas":
            if not re.fullmatch(r"\d+(\.\d+)?", f.get("degree") or ""):
                return xml_string(json.dumps(result("002", "degree is not a number")))
            for p in gas:
                if p["Period"] == f.get("period"):
                    p["Degree"] = f.get("degree")
                    p["Money"] = str(int(float(f.get("degree")) * home["gas_price"]))
            return xml_string(json.dumps(result()))
    if svc == "informationservice.asmx" and method == "getweather":
        return {"today": home["weather"]}
    if svc == "ehome.asmx" and method == "uidtohomeid":
        return xml_string(home["home_id"] if account("uid", f.get("uid")) else "")
    if svc == "fargloryinterface.asmx":
        if method == "getcaseid":
            return xml_string(home["case_id"])
        tag = {"getfargloryclasslist": "FargloryClassList", "getfarglorylist": "FargloryList",
               "getlifeinfolist": "LifeInfoList"}.get(method)
        if tag:
            # getFargloryList names its class by the class list's Key
            cls = next((c["Class"] for c in home["farglory"]["FargloryClassList"] if c["Key"] == f.get("className")), None)
            rows = [dict(r, **{k: absolute(v, host) for k, v in r.items() if k in ("Url", "File1", "File2", "File3")})
                    for r in home["farglory"][tag] if "className" not in f or r["Class"] == cls]
            return "<root><%s>%s</%s></root>" % (tag, "".join("<item>%s</item>" % "".join(
                "<%s>%s</%s>" % (k, str(v).replace("&", "&amp;").replace("<", "&lt;"), k) for k, v in r.items())
                for r in rows), tag)
    return None


# ---- community and information service: files and pages ----------------------------------------

def absolute(url, host):
    """A stored path ("/files/...") as a URL on the stand-in the asker reached."""
    return "http://%s%s" % (host, url) if url.startswith("/") else url


def pdf(lines):
    """A one-page PDF that shows the lines of text."""
    text = " ".join("(%s) Tj 0 -20 Td" % l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") for l in lines)
    stream = "BT /F1 14 Tf 50 780 Td %s ET" % text
    objs = ["<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R"
            " /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length %d >>\nstream\n%s\nendstream" % (len(stream), stream),
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"]
    out, offsets = "%PDF-1.4\n", []
    for i, o in enumerate(objs, 1):
        offsets.append(len(out))
        out += "%d 0 obj\n%s\nendobj\n" % (i, o)
    out += "xref\n0 %d\n0000000000 65535 f \n%strailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (
        len(objs) + 1, "".join("%010d 00000 n \n" % o for o in offsets), len(objs) + 1, len(out))
    return out.encode("latin-1", "replace")


def bmp(name):
    """A 16x16 picture in one colour taken from its name."""
    pixels = hashlib.md5(name.encode()).digest()[:3] * 256
    return struct.pack("<2sIIIIiiHHIIiiII", b"BM", 54 + len(pixels), 0, 54, 40, 16, 16, 1, 24, 0,
                       len(pixels), 0, 0, 0, 0) + pixels


def community_file(kind, name):
    """An announcement's attachment (<id>-<fileID>.pdf or .html) or a community picture."""
    if kind == "farglory":
        return (bmp(name), 200, "image/bmp")
    m = re.match(r"(\w+)-(\w+)\.(pdf|html)$", name)
    a = next((a for a in STATE["announcements"] if m and a["announcementID"] == m.group(1)), None)
    t = next((t for t in (a or {}).get("attachmentList", []) if t["fileID"] == m.group(2)), None)
    if t is None:
        return (None,)
    if m.group(3) == "pdf":
        return (pdf([a["subject"], t["fileDesc"], a["content"]]), 200, "application/pdf")
    return ("<html><body><h1>%s</h1><p>%s</p></body></html>" % (t["fileDesc"], a["content"]), 200, "text/html; charset=utf-8")


def haws_signed(case, house, dt, verify):
    """The survey's and the point query's signature: Base64(MD5("CHT100" case "SYS" house "TEX" dt)),
    for this home's case and house."""
    k = base64.b64encode(hashlib.md5(("CHT100%sSYS%sTEX%s" % (case, house, dt)).encode()).digest()).decode()
    return case == STATE["case_id"] and house == STATE["home_id"] and verify == k


def survey_page(q):
    if not haws_signed(q.get("C"), q.get("H"), q.get("D"), q.get("K")):
        return "<html><body>verify error</body></html>"
    return ("<html><body><h1>Resident survey, house %s</h1><form method=\"post\">"
            "<p>How satisfied are you with the community services?</p>"
            "<input type=\"radio\" name=\"a\" value=\"1\">Satisfied <input type=\"radio\" name=\"a\" value=\"0\">Not satisfied"
            "<input type=\"submit\"></form></body></html>" % q.get("H"))


def life_info_page():
    w = STATE["weather"][0]
    shops = "".join("<li>%s, %s, %s</li>" % (s["Name"], s["Address"], s["Tel"]) for s in STATE["farglory"]["LifeInfoList"])
    return "<html><body><h1>%s: %s, %s &deg;C</h1><ul>%s</ul></body></html>" % (
        w["location"], w["daily"]["description"], w["daily"]["temperature"], shops)


# Access: a message's sender and receiver are shown by their family pictures; its url leaves out
# the extension, which the app adds.
def message_view(m):
    pic = {x["familyID"]: x["familyPic"] for x in STATE["family"]}
    return dict({k: v for k, v in m.items() if k not in ("fromFamilyID", "toFamilyID", "ext")},
                **{"from": pic.get(m["fromFamilyID"], ""), "to": pic.get(m["toFamilyID"], "")})


def upload(svc, method, f, files):
    data = files.get("binary", b"")
    if svc == "family.asmx" and method in ("addfamily", "editfamily"):
        fam = STATE["family"]
        m = next((m for m in fam if m["familyID"] == f.get("familyID")), None)
        if m is None:
            m = {"familyID": str(max([int(x["familyID"]) for x in fam] + [0]) + 1),
                 "familyName": f.get("familyName") or "Member"}
            fam.append(m)
        # the app reads the picture's time from the first 12 digits of its file name
        t = time.time()
        m["familyPic"] = "/files/family/%s%03d_%s%s" % (time.strftime("%Y%m%d%H%M%S", time.localtime(t)), t * 1000 % 1000,
                                                        m["familyID"], f.get("fileExtension", ".jpg"))
        FILES[m["familyPic"]] = data
        return result()
    if svc == "message.asmx" and method == "addmessage":
        msgs = STATE["messages"]
        mid = str(max([int(x["messageID"]) for x in msgs] + [0]) + 1)
        url, ext = "/files/message/%s" % mid, f.get("fileExtension", ".mp4")
        FILES[url + ext] = data
        msgs.insert(0, {"messageID": mid, "type": f.get("messageType", ""), "fromFamilyID": f.get("fromFamilyID", ""),
                        "toFamilyID": f.get("toFamilyID", ""), "dateTime": now(), "isUnread": True, "url": url, "ext": ext})
        return result()
    return None


# ---- the intelligent appliances' cloud (issue 13): HTTP service and its MQTT reports -----------

def cloud_report(uid, dev, service):
    """Publishes a device's service value where the cloud reports it, retained, so that a client
    that subscribes later reads the device's state at once."""
    SC.c.publish("CHT_TAISEIA/%s/%s/report/rawdata/%s/%s" % (uid, dev["dongle_id"], dev["type_id"], service),
                 dev["values"][service], 1, retain=True)


def cloud(method, f, host):
    """The cloud's device list, MQTT credentials, device write and multiread (the values of the
    comma-separated services asked), for the token's account."""
    uid = TOKENS.get(f.get("access_token"))
    if not uid:
        return {"msg": "invalid access token."}
    devs = STATE["intelligent_appliances"]
    if method == "device_list":
        return {"msg": "OK.", "result": {"device_list": [
            {k: d[k] for k in ("dongle_id", "type_id", "time")} for d in devs]}}
    if method == "mqtt_auth":
        for d in devs:
            for s in d["values"]:
                cloud_report(uid, d, s)
        return {"msg": "OK.", "result": {"user_id": uid, "mqtt": {
            "host": host.rsplit(":", 1)[0], "client_id": "%s-%s" % (uid, secrets.token_hex(4)),
            "username": uid, "password": f["access_token"]}}}
    d = next((d for d in devs if d["dongle_id"] == f.get("dongle_id") and d["type_id"] == f.get("type_id")), None)
    if method == "device_write":
        if d is None or f.get("service_id") not in d["values"]:
            return {"msg": "no such device or service."}
        d["values"][f["service_id"]] = "%04x" % int(f.get("value"), 16)
        cloud_report(uid, d, f["service_id"])
        return {"msg": "OK."}
    if method == "device_multiread":
        if d is None:
            return {"msg": "no such device."}
        return {"msg": "OK.", "result": {"dongle_id": d["dongle_id"], "type_id": d["type_id"], "values": [
            {"service_id": s, "value": d["values"][s]} for s in f.get("service_id", "").split(",") if s in d["values"]]}}
    return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def setup(self):
        self.request.settimeout(30)
        if self.server.tls and self.request.recv(1, socket.MSG_PEEK) == b"\x16":
            self.request = self.server.tls.wrap_socket(self.request, server_side=True)
        super().setup()

    def log_message(self, fmt, *args):
        print("http %s" % (fmt % args), flush=True)

    def reply(self, body, status=200, ctype=None):
        if body is None:
            status, body = 404, "not found"
        if isinstance(body, (dict, list)):
            body, ctype = json.dumps(body, ensure_ascii=False), ctype or "application/json; charset=utf-8"
        if isinstance(body, str):
            body = body.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype or "text/plain; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.route("GET", b"")

    def do_POST(self):
        self.route("POST", self.rfile.read(int(self.headers.get("Content-Length") or 0)))

    def route(self, verb, body):
        url = urlsplit(self.path)
        path, low = url.path, url.path.lower()
        host = self.headers.get("Host", "")
        ctype = self.headers.get("Content-Type", "")
        form = {k: v[0] for k, v in parse_qs(body.decode("utf-8", "replace") if "multipart" not in ctype else "",
                                             keep_blank_values=True).items()}
        form.update({k: v[0] for k, v in parse_qs(url.query).items()})
        try:
            js = json.loads(body) if body[:1] == b"{" else {}
        except ValueError:
            js = {}
        with LOCK:
            self.reply(*self.answer(verb, path, low, host, ctype, form, js, body))

    def answer(self, verb, path, low, host, ctype, form, js, body):
        if low == "/standin/state":
            if verb == "POST":
                STATE.update(js)
            return (dict(STATE, pending_otp=list(PENDING.values()), tokens=TOKENS),)
        if low == "/standin/device":
            SC.write(js["tag_id"], js["value"])
            return ({"written": js["tag_id"]},)
        if low == "/standin/event":
            SC.publish_event(js["topic"], js.get("func"), js.get("data"))
            return ({"published": js["topic"]},)
        if low == "/authg2/clientauthenticate":
            return (auth_client(js),)
        if low == "/authg2/clientrequestotp":
            return (auth_request_otp(js),)
        if low == "/authg2/clientauthenticatewithotp":
            return (auth_with_otp(js),)
        if low == "/authg2/logout":
            return ({"response_code": "0" if TOKENS.pop(js.get("access_token"), None) else "-1"},)
        if low == "/api/getuid":
            uid = TOKENS.get(form.get("oauth_token"))
            return ({"UID": uid},) if uid else ({"error": "invalid token"}, 401)
        if low.startswith("/dhspublicservice.asmx/getcommunityipbyuid"):
            return (host,)
        if low == "/api/getrelayhost":
            return (STATE["relay_host"],)
        if low == "/conf":
            if STATE["side"] != "indoor":
                return ("site controller not reachable", 503)
            return (home_config(self.headers.get("uid") or "", host),)
        if low == "/file/scapp.conf":
            return (home_config(form.get("uid", ""), host),)
        if low == "/aps/taservlet/peldaro.php":
            s = STATE["sip"]
            return ("<RESULT><STATUS>Success</STATUS><PBX_IP>%s</PBX_IP><VP_SIP_Account >%s</VP_SIP_Account >"
                    "<VP_SIP_Password>%s</VP_SIP_Password></RESULT>" % (s["pbx_ip"], s["account"], s["password"]),
                    200, "text/xml; charset=utf-8")
        m = re.match(r"/app/([^/]*)/(add|delete)gcmid$", low)
        if m:
            STATE["push"] = [p for p in STATE["push"] if p.get("GCMID") != js.get("GCMID")]
            if m.group(2) == "add":
                STATE["push"].append(js)
            # the app's readers: an add is checked for "Success", a delete for "success"
            return ({"result": "Success" if m.group(2) == "add" else "success"},)
        m = re.match(r"/device/[^/]*/meterlog/([^/]+)/([^/]+)$", path, re.I)
        if m:
            return ({"data": {"value": meter_history(m.group(1), m.group(2))}},)
        if low == "/ha.asmx/point":
            ok = haws_signed(form.get("caseid"), form.get("houseid"), form.get("dt"), form.get("verify"))
            return (xml_string(json.dumps(STATE["points"]) if ok else "verify error"),)
        # community and information service: generated files, the survey and life-info pages
        m = re.match(r"/files/(announcement|farglory)/([^/]+)$", path)
        if verb == "GET" and m:
            return community_file(m.group(1), m.group(2))
        if low == "/ha/cht_10_ask.aspx":
            return (survey_page(form), 200, "text/html; charset=utf-8")
        if low == "/lifeinfo":
            return (life_info_page(), 200, "text/html; charset=utf-8")
        m = re.match(r"/appliance/([a-z_]+)$", low)
        if m:
            return (cloud(m.group(1), form, host),)
        if verb == "GET" and path in FILES:
            return (FILES[path], 200, "application/octet-stream")
        if verb == "GET" and low.startswith("/files/") and os.path.isfile(HERE + path):  # Access: the starting pictures
            return (open(HERE + path, "rb").read(), 200, "application/octet-stream")
        m = re.match(r"/(?:cws|fg)/(?:gateway/)?([^/]+\.asmx)/([^/?]+)$", low)
        if m:
            if "multipart" in ctype:
                fields, files = multipart(body, ctype)
                return (upload(m.group(1), m.group(2), fields, files),)
            return (gateway(m.group(1), m.group(2), form, host),)
        # setup and intercom: a door station rings a room (test hook); the intercom stack's requests
        if low == "/standin/ring":
            STATE["intercom"]["calls"].append(dict(js, state="ringing", time=now()))
            return ({"ringing": js.get("to")},)
        if low.startswith("/talk/"):
            return (intercom(low, self.headers.get("X-Talk-User", ""), body.decode("utf-8"), host),)
        return (None,)


# ---- Energy section: the meters' history from their register readings ------------------------
from datetime import datetime, timedelta


def meter_history(tag, period):
    """The meter's use per slot: the hours of today (Day), the last seven days (Week), the days of
    this month (Month) or the months of this year (Year), from its register readings [time, value]
    in STATE["meter_readings"]. A point is {"x": the slot's start "YYYY-MM-DD HH", "y1": the
    register at the slot's end, "y2": its rise in the slot}; a slot without readings is 0 and 0."""
    reads = sorted((datetime.strptime(t, "%Y-%m-%d %H:%M:%S"), v) for t, v in STATE["meter_readings"].get(tag, []))
    day = datetime.now().replace(hour=0, minute=0, second=0, microsecond=0)
    if period == "Day":
        starts = [day + timedelta(hours=h) for h in range(25)]
    elif period == "Week":
        starts = [day + timedelta(days=d) for d in range(-6, 2)]
    elif period == "Month":
        first = day.replace(day=1)
        starts = [first + timedelta(days=d) for d in range(((first + timedelta(days=32)).replace(day=1) - first).days + 1)]
    elif period == "Year":
        starts = [day.replace(month=m, day=1) for m in range(1, 13)] + [day.replace(year=day.year + 1, month=1, day=1)]
    else:
        return []
    points = []
    for start, end in zip(starts, starts[1:]):
        inside = [v for t, v in reads if start < t <= end]
        before = [v for t, v in reads if t <= start]
        y1 = inside[-1] if inside else 0
        y2 = round(y1 - (before[-1] if before else inside[0]), 3) if inside else 0
        points.append({"x": start.strftime("%Y-%m-%d %H"), "y1": y1, "y2": y2})
    return points
# ---- Setup and intercom (com.ixdavo.v700): the intercom's management server ----------------
import xml.etree.ElementTree as ET


def intercom(path, user, body, host):
    """The intercom stack's requests (stubs/java/com/ixdavo/v700/talk) from room `user`: the XML
    <params> the app builds in, JSON out. Calls are kept in STATE["intercom"]["calls"]."""
    ic = STATE["intercom"]
    p = {e.tag: e.text or "" for e in ET.fromstring(body)} if body.strip() else {}
    station = lambda i: next((s for s in ic["stations"] if s["id"] == i), None)
    if path == "/talk/config":
        me, sip = station(p.get("user")), station(p.get("sip_user"))
        synced = bool(me) and me.get("password") == p.get("password")
        if synced:
            me["online"] = True
        return {"synced": synced,
                "sip": p.get("sip_switch") == "1" and bool(sip) and sip.get("password") == p.get("sip_password")}
    if path == "/talk/sip/query":
        s = station(p.get("id"))
        return {"url": "sip:%s@%s" % (s["id"], host.split(":")[0])} if s else None
    calls = [c for c in ic["calls"] if c["state"] != "ended"]
    if path == "/talk/sip/call":
        s = station(re.sub(r"^sip:|@.*$", "", p.get("url", "")))
        if not s:
            return {"code": 404}
        if any(s["id"] in (c["from"], c["to"]) for c in calls):
            return {"code": 486}
        ic["calls"].append({"from": user, "to": s["id"], "state": "ringing", "time": now()})
        return {"code": 180}
    if path == "/talk/event":
        # the room's next call that the other side changed since the room last heard: it rings,
        # answers the room's call, or hangs up (a call's state is changed "by" its caller at first)
        c = next((c for c in ic["calls"] if user in (c["from"], c["to"]) and c.get("by", c["from"]) != user
                  and c.get("told") != c["state"]), None)
        if c:
            c["told"] = c["state"]
        return c or {}
    call = next((c for c in reversed(calls) if user in (c["from"], c["to"])), None)
    if call and path in ("/talk/start", "/talk/stop"):
        call.update(state="talking" if path == "/talk/start" else "ended", by=user)
        return call
    if call and path == "/talk/open":
        ic["unlocked"].append({"door": call["from"], "by": user, "time": now()})
        return call
    return None


# ---- MQTT: the site controller ---------------------------------------------------------------

class SiteController:
    def __init__(self, host, port):
        try:
            self.c = mqtt.Client(mqtt.CallbackAPIVersion.VERSION1, "standin-sc")
        except AttributeError:
            self.c = mqtt.Client("standin-sc")
        self.c.on_connect = lambda c, u, f, rc: c.subscribe([(self.base() + "/reqTo/sc", 1), (self.base() + "/doorAlert", 1)])
        self.c.on_message = self.on_message
        self.c.connect_async(host, port)
        self.c.loop_start()

    def base(self):
        return STATE["config"]["mqtt_service_url"]

    def send(self, topic, func, data, **extra):
        """Publishes {func, time, data}; without func, data itself (e.g. a mailbox message)."""
        msg = dict({"func": func, "time": now()}, **extra) if func else data
        if func and data is not None:
            msg["data"] = data
        self.c.publish(self.base() + "/" + topic, json.dumps(msg, ensure_ascii=False), 1)

    def publish_event(self, topic, func, data):
        if func == "alert":
            STATE["last_alert"] = data
        self.send(topic, func, data)

    def on_message(self, client, userdata, message):
        try:
            req = json.loads(message.payload)
            with LOCK:
                self.handle(req.get("func"), req.get("data") or {}, "replyTo/%s" % req.get("reply_id"))
        except Exception as e:
            print("sc: bad request %r: %s" % (message.payload, e), flush=True)

    def device(self, tag):
        return next((d for d in STATE["config"]["devices"] if d["tag_id"] == tag), None)

    def write(self, tag, value):
        d = self.device(tag)
        if d:
            d["value"] = value
            self.send("sc/status", "device_report", {"tag_id": tag, "value": value, "cid": d["cid"]})
            cfg = STATE["config"]
            armed = cfg["security"]["detect_list"] if cfg["security"].get("onoff") else []
            if value and any(x["tag_id"] == tag and x.get("detect") for x in armed):
                self.publish_event("sc/event/alert", "alert", {"tag_id": tag, "alert_msg": d["desc"], "releasePSNeedPSW": True})
            g = self.gas(tag)
            if g:
                self.gas_count(g)

    # ---- security section: gas detectors and the doorbell ----
    def gas(self, tag):
        return next((g for g in STATE["config"]["gas_detectors"] if g["tag_id"] == tag), None)

    def gas_count(self, g):
        """A lit flame (the detector's value) on a detecting gas detector counts down its alarm
        time (delay, seconds); the alarm sounds when the count runs out with the flame still lit.
        Counting again (gasflow_alerttime_set) starts a new count."""
        value = self.device(g["tag_id"])["value"]
        g["lit_at"] = time.time() if value and g.get("detect") else None
        if g["lit_at"]:
            self.send("sc/status", "gasflow_onoff_report", {"tag_id": g["tag_id"], "gf_onoff": value, "gf_countdown": g["delay"]})
            t = threading.Timer(g["delay"], self.gas_alarm, (g, g["lit_at"]))
            t.daemon = True
            t.start()

    def gas_alarm(self, g, lit_at):
        with LOCK:
            if g.get("lit_at") == lit_at:
                self.publish_event("sc/event/alert", "alert", {"tag_id": g["tag_id"], "alert_msg": g["desc"],
                                                               "releasePSNeedPSW": True})

    def handle(self, func, data, reply):
        cfg = STATE["config"]
        sec = cfg["security"]
        if func == "device_list":
            self.send(reply, func, [{"tag_id": d["tag_id"], "value": d["value"], "desc": d["desc"]}
                                    for d in cfg["devices"]], result="200")
        elif func == "last_alertMsg":
            a = STATE.get("last_alert")
            self.send(reply, func, a or {"alert_msg": "", "tag_id": "none"}, result="200" if a else "404")
        elif func == "device_read":
            d = self.device(data.get("tag_id"))
            if d:
                self.send(reply, func, {"device_id": d["tag_id"], "value": d["value"]}, result="200")
        elif func == "device_write":
            self.write(data.get("tag_id"), data.get("value"))
        elif func == "security_list":
            self.send(reply, func, {"onoff": sec.get("onoff", False), "password": sec["password"],
                                    "alerttime": sec["alerttime"], "detect_list": sec["detect_list"]}, result="200")
        elif func == "security_onoff_set":
            sec["onoff"] = bool(data.get("onoff"))
            cd = [{"tag_id": d["tag_id"], "countdown": sec["countdown"]}
                  for d in sec["detect_list"] if d.get("detect") and sec["onoff"]]
            self.send("sc/status", "security_onoff_report", {"onoff": sec["onoff"], "countdown_devices": cd})
        elif func == "security_detect_set":
            for d in sec["detect_list"]:
                if d["tag_id"] == data.get("tag_id"):
                    d["detect"] = bool(data.get("detect"))
                    self.send("sc/status", "security_detect_report", {"tag_id": d["tag_id"], "detect": d["detect"]})
        elif func in ("security_countdown_set", "security_alerttime_set"):
            key = func.split("_")[1]
            sec[key] = int(data.get(key))
            self.send("sc/status", "security_%s_report" % key, {key: sec[key]})
        elif func == "security_password_set":
            sec["password"] = data.get("password")
            self.send("sc/status", "security_password_report", {"password": sec["password"]})
        elif func == "scenario_list":
            self.send(reply, func, {"password": sec["password"], "scenarios": cfg["scenarios"]}, result="200")
        elif func == "scenario_cno_set":
            s = next((s for s in cfg["scenarios"] if s["cno"] == str(data.get("cno"))), None)
            for a in (s or {}).get("actions", []):
                if a.get("controllable", 1):
                    self.write(a["tag_id"], a["value"])
        elif func == "scenario_config_set":
            s = next((s for s in cfg["scenarios"] if s["cno"] == str(data.get("cno"))), None)
            if s is None:
                s = {"cno": str(data.get("cno")), "desc": ""}
                cfg["scenarios"].append(s)
            s["actions"] = data.get("actions", [])
            self.send("sc/status", "scenario_set_report", {"cno": s["cno"], "desc": s["desc"], "actions": [
                {"tag_id": a["tag_id"], "value": a["value"], "controllable": a.get("controllable", 1)} for a in s["actions"]]})
        elif func == "scenario_schedule_list":
            self.send(reply, func, {"schedules": cfg["schedules"]}, message="OK")
        elif func == "scenario_schedule_set":
            keys = ("cno", "desc", "smtwtfs", "begtime")
            scno = int(data.get("scno") or 0)
            old = next((s for s in cfg["schedules"] if s["scno"] == scno), None)
            if int(data.get("enable", 0)) == -1:
                cfg["schedules"] = [s for s in cfg["schedules"] if s is not old]
                act = dict({k: data.get(k) for k in keys}, scno=scno, enable=-1)
            else:
                if old is None:
                    old = {"scno": max([s["scno"] for s in cfg["schedules"]] + [0]) + 1}
                    cfg["schedules"].append(old)
                old.update({k: data.get(k) for k in keys}, enable=int(data.get("enable", 1)))
                act = old
            self.send("sc/status", "scenario_schedule_report", {"actions": [act]})
        elif func == "linkinteraction_set":
            link = next((l for l in cfg["link_interactions"] if l["lno"] == int(data.get("lno"))), None)
            if link:
                trig = {k: data.get(k) for k in ("ub_enable", "ub_value", "lb_enable", "lb_value")}
                link.update(trig)
                self.send("sc/status", "linkinteraction_set_report",
                          {"linkno": link["lno"], "tag_id": link["tag_id"], "trigger_device": trig})
        elif func == "meter_history_query":
            period = data.get("period") or data.get("value")
            self.send(reply, func, {"tag_id": data.get("tag_id"), "period": period,
                                    "value": meter_history(data.get("tag_id"), period)}, result="200")
        elif func == "relieve_alert":
            STATE.pop("last_alert", None)
            self.send(reply, func, {"relieveAlert": True})
        elif func == "relieve_gf_alert":
            STATE.pop("last_alert", None)
            self.send(reply, func, {"relieve_gf_alert": True})
        elif func in ("gasflow_alerttime_set", "gasflow_detect_set"):
            g = self.gas(data.get("tag_id"))
            if g and func == "gasflow_detect_set":
                g["detect"] = bool(data.get("detect"))
                self.send("sc/status", "gasflow_detect_report", {"tag_id": g["tag_id"], "detect": g["detect"]})
            elif g:
                g["delay"] = int(data.get("gf_alerttime"))
                self.send("sc/status", "gasflow_alerttime_report", {"update_list": [{"tag_id": g["tag_id"], "delay": g["delay"]}]})
            if g:
                self.gas_count(g)
        elif func == "relieve_door_alert":
            for d in cfg["devices"]:
                if d["cid"] == 10901 and d["value"]:
                    self.write(d["tag_id"], 0)
        elif func == "smart_appliance_list":
            self.send(reply, func, cfg["smart_appliances"], result=200)
        elif func == "smart_appliance_write":
            a = next((a for a in cfg["smart_appliances"] if a["tagid"] == data.get("tagid")), None)
            if a:
                s = next((s for s in a["service"] if s["service_id"] == str(data.get("service_id"))), None)
                if s is None:
                    s = {"service_id": str(data.get("service_id"))}
                    a["service"].append(s)
                s["value"] = str(data.get("value"))
                self.send("sc/status", "smart_appliance_report", [a])

    def keepalive(self, host, every):
        while True:
            with LOCK:
                self.send("sc/event/keepalive", "keepalive", {"service_list": [
                    {"Name": "SiteController", "IP": host, "Service": True}]})
            time.sleep(every)


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    ap = argparse.ArgumentParser(description="Stand-in servers and site controller")
    ap.add_argument("--host", default="127.0.0.1")
    ap.add_argument("--port", type=int, default=19080)
    ap.add_argument("--mqtt-port", type=int, default=1883)
    ap.add_argument("--state", default=os.path.join(here, "state.json"))
    ap.add_argument("--cert", help="PEM certificate and key for HTTPS on the same port")
    ap.add_argument("--keepalive", type=int, default=30)
    ap.add_argument("--also-port", type=int, action="append", default=[],
                    help="serve on this port too (relay mode: the app adds :8443, or none, to the relay host)")
    args = ap.parse_args()
    with open(args.state, encoding="utf-8") as f:
        STATE.update(json.load(f))
    tls = None
    if args.cert:
        tls = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
        tls.load_cert_chain(args.cert)
    ThreadingHTTPServer.request_queue_size = 64
    servers = [ThreadingHTTPServer((args.host, port), Handler) for port in [args.port] + args.also_port]
    for server in servers:
        server.daemon_threads, server.tls = True, tls
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    global SC
    SC = SiteController(args.host, args.mqtt_port)
    threading.Thread(target=SC.keepalive, args=(args.host, args.keepalive), daemon=True).start()
    print("stand-in: http(s)://%s:%d, site controller on mqtt %s:%d under %s" % (
        args.host, args.port, args.host, args.mqtt_port, SC.base()), flush=True)
    servers[0].serve_forever()


if __name__ == "__main__":
    main()
