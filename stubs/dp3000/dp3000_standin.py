#!/usr/bin/env python3
"""Stand-in for a DP3000 door phone (a device): a plain stand-in that lets PeldaRo.DP3000 and
testMain run here. It is not the device's firmware. Python 3, standard library only.

TCP 7779  commands framed as PeldaRo.DP3000Command builds them; each is answered with an ack
          (type+1, "R:OK") and a result (type+2, "R:DONE", or "R:FAIL" when it cannot be done).
HTTP 80   the white list (/CardID.csv, /cgi-bin/cardid.csv), the punch log prepared by the last
          query (/eventlog.csv, /cgi-bin/eventlog.csv), and the files of this folder (/test.csv).
UDP 7777  answers the discovery broadcast with its MAC; not when bound to a loopback address,
          where testMain itself holds UDP 7777 (start-netns.sh binds 0.0.0.0 in a namespace).
stdin     "swipe <card id>" and "sip <phone> <ip>" log what a card or a SIP call at the door would;
          "split" sends the replies to the next command in two TCP segments, as a device may.

usage: dp3000_standin.py [--bind 127.0.0.1] [--mac 02:00:00:00:30:00]
"""
import argparse, os, re, socket, socketserver, struct, sys, threading, time, urllib.request
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
APPEND, CLEAR, DELETE, OPEN, CLOSE, QUERY_LOG, QUERY_LIST = 8001, 8004, 8007, 8021, 8024, 8031, 8034
lock = threading.Lock()
white = {}      # card id -> its CSV line
log = []        # [unix time, CSV line, sendflag]; appended oldest first
eventlog = ""   # the punch log file made by the last query
split = threading.Event()  # set by "split" on stdin, cleared by the next command


def frame(typ, payload, ip):
    """16-byte big-endian header (direction byte 1 = reply) and an ASCII payload."""
    h = bytearray(struct.pack(">BIBH4sHH", 0, 16 + len(payload), 1, 0, socket.inet_aton(ip), typ, len(payload)))
    h[6:8] = struct.pack(">H", sum(b for i, b in enumerate(h) if i not in (6, 7, 8)) & 0xFFFF)
    return bytes(h) + payload


def read_csv(url):
    """Card ids in the first column of the CSV at url (http:// or file://)."""
    with urllib.request.build_opener(urllib.request.ProxyHandler({})).open(url, timeout=10) as r:
        lines = [l.strip() for l in r.read().decode("utf-8").splitlines() if l.strip()]
    return {l.split(",")[0].strip(): l for l in lines}


def add_log(fmt, *args):
    """Logs one CSV line; {t} in fmt is the time in Unix seconds."""
    t = int(time.time())
    line = fmt.format(t=t) % args
    with lock:
        log.append([t, line, 0])
    print("logged " + line, flush=True)


def query_log(where):
    """Keeps the rows the where-clause asks for, newest first, and marks them read."""
    global eventlog
    m = re.search(r"time between '(\d+)' and '(\d+)'", where)
    if not m:
        return False
    flag = re.search(r"sendflag=(\d)", where)
    with lock:
        rows = [r for r in reversed(log) if int(m[1]) <= r[0] <= int(m[2]) and (not flag or r[2] == int(flag[1]))]
        rows.sort(key=lambda r: r[0], reverse="desc" in where)
        eventlog = "".join(r[1] + "\n" for r in rows)
        for r in rows:
            r[2] = 1
    return True


def run(typ, payload, sender):
    """Acts on one command; returns the result status."""
    global white
    if typ in (APPEND, DELETE):
        try:
            cards = read_csv(payload)
        except Exception as e:
            print("cannot read %s: %s" % (payload, e), file=sys.stderr)
            return "FAIL"
        with lock:
            if typ == APPEND:
                white.update(cards)
            else:
                white = {k: v for k, v in white.items() if k not in cards}
    elif typ == CLEAR:
        with lock:
            white = {}
    elif typ in (OPEN, CLOSE):
        add_log("%s,{t},%d", sender, 0 if typ == OPEN else 1)
    elif typ == QUERY_LOG:
        return "DONE" if query_log(payload) else "FAIL"
    return "DONE"


class Commands(socketserver.StreamRequestHandler):
    def handle(self):
        own = self.request.getsockname()[0]
        while True:
            head = self.rfile.read(16)
            if len(head) < 16:
                return
            typ, dlen = struct.unpack(">HH", head[12:16])
            payload = self.rfile.read(dlen).decode("ascii", "replace")
            if typ not in (APPEND, CLEAR, DELETE, OPEN, CLOSE, QUERY_LOG, QUERY_LIST):
                continue
            pieces = split.is_set()
            split.clear()
            self.send(frame(typ + 1, b"R:OK", own), pieces)
            status = run(typ, payload, socket.inet_ntoa(head[8:12]))
            self.send(frame(typ + 2, b"R:" + status.encode(), own), pieces)

    def send(self, data, pieces):
        if pieces:
            self.wfile.write(data[:10])
            time.sleep(0.05)
            data = data[10:]
        self.wfile.write(data)


class Files(BaseHTTPRequestHandler):
    def do_GET(self):
        path = self.path.split("?")[0]
        with lock:
            if path in ("/CardID.csv", "/cgi-bin/cardid.csv"):
                body = "".join(l + "\n" for l in white.values())
            elif path in ("/eventlog.csv", "/cgi-bin/eventlog.csv"):
                body = eventlog
            elif os.path.isfile(os.path.join(HERE, os.path.basename(path))):
                body = open(os.path.join(HERE, os.path.basename(path)), encoding="utf-8").read()
            else:
                return self.send_error(404)
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/csv")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def discovery(mac):
    s = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    s.bind(("", 7777))
    while True:
        data, addr = s.recvfrom(1024)
        if len(data) >= 16 and struct.unpack(">H", data[12:14])[0] == 1002:
            probe = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
            probe.connect(addr)
            s.sendto(frame(2002, mac.encode(), probe.getsockname()[0]), addr)
            probe.close()


def main():
    ap = argparse.ArgumentParser(description="DP3000 door phone stand-in")
    ap.add_argument("--bind", default="127.0.0.1", help="address for TCP 7779 and HTTP 80")
    ap.add_argument("--mac", default="02:00:00:00:30:00", help="MAC sent in the discovery reply")
    args = ap.parse_args()
    socketserver.ThreadingTCPServer.allow_reuse_address = True
    servers = [socketserver.ThreadingTCPServer((args.bind, 7779), Commands), ThreadingHTTPServer((args.bind, 80), Files)]
    for s in servers:
        s.daemon_threads = True
        threading.Thread(target=s.serve_forever, daemon=True).start()
    if not args.bind.startswith("127."):
        threading.Thread(target=discovery, args=(args.mac,), daemon=True).start()
    print("DP3000 stand-in ready on " + args.bind, flush=True)
    for line in sys.stdin:
        w = line.split()
        if len(w) == 2 and w[0] == "swipe":
            add_log("%s,{t},%d", w[1], 0 if w[1] in white else 1)
        elif len(w) == 3 and w[0] == "sip":
            add_log("sip:%s@%s,%s,{t}", w[1], w[2], w[2])
        elif w == ["split"]:
            split.set()
            print("the next replies come split", flush=True)
        elif w:
            print('type "swipe <card id>", "sip <phone> <ip>" or "split"', flush=True)
    threading.Event().wait()


if __name__ == "__main__":
    main()
