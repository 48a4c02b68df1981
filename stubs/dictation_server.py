#!/usr/bin/env python3
"""Stand-in pentru serverul de dictare al produsului (care nu se poate avea aici).

python3 stubs/dictation_server.py [port]   (implicit 8765; 0 = un port liber) ascultă pe 127.0.0.1
și scrie întâi portul. Un POST cu JSON-ul de la Dictation ("audio": PCM 16 kHz mono 16 biți în base64,
plus opțiunile) e transcris de pocketsphinx_continuous (modelul en-us: aude engleză oricare ar fi "lang")
și primește {"text": "..."}; fără audio, 400.
"""
import base64, json, subprocess, sys, tempfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Dictare(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            req = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))))
            audio = base64.b64decode(req["audio"], validate=True)
        except (ValueError, KeyError, TypeError):
            return self.answer(400, {"error": "lipsește audio"})
        with tempfile.NamedTemporaryFile(suffix=".raw") as f:
            f.write(audio)
            f.flush()
            out = subprocess.run(["pocketsphinx_continuous", "-infile", f.name, "-logfn", "/dev/null"],
                                 capture_output=True, text=True, check=True).stdout
        self.answer(200, {"text": " ".join(out.split())})

    def answer(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    srv = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Dictare)
    print(srv.server_address[1], flush=True)
    srv.serve_forever()
