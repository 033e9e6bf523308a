#!/usr/bin/env python3
"""Stub API server (a stand-in, not the real web API): the app's api.php with the four actions that
SmsApiClient calls, on 127.0.0.1 only. It queues the messages of a JSON file, hands each out once,
records the statuses the phone reports and offers an APK for the self-update. It prints every
request and status change.

  python3 stubs/api_server.py --messages stubs/messages.json [--port 8765] [--api-key test-key]
                              [--apk FILE --version-code 3 --version-name 1.2.0 [--sha256 HEX]]
"""
import argparse, datetime, hashlib, json, os, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STATUSES = ('pending', 'sending', 'sent', 'delivered', 'failed')
lock = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *args):
        print('request: %s %s -> %s' % (self.command, self.path, args[1] if len(args) > 1 else ''), flush=True)

    def reply(self, code, payload):
        data = json.dumps(payload).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        key = self.headers.get('X-API-Key') or self.headers.get('Authorization', '').removeprefix('Bearer ').strip()
        if key == self.server.api_key:
            return True
        self.reply(401, {'ok': False, 'error': 'Invalid or missing API key'})
        return False

    def do_GET(self):
        url = urlparse(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query).items()}
        action = query.get('action')
        if url.path == '/update.apk' and self.server.apk:
            with open(self.server.apk, 'rb') as f:
                data = f.read()
            self.send_response(200)
            self.send_header('Content-Type', 'application/vnd.android.package-archive')
            self.send_header('Content-Length', str(len(data)))
            self.end_headers()
            self.wfile.write(data)
        elif url.path != '/api.php':
            self.reply(404, {'ok': False, 'error': 'Not found'})
        elif action == 'health':
            if self.authorized():
                with lock:
                    counts = {s: sum(m['status'] == s for m in self.server.messages) for s in STATUSES}
                self.reply(200, {'ok': True, 'service': 'SMS gateway stub API',
                                 'server_time': datetime.datetime.now().isoformat(timespec='seconds'),
                                 'counts': counts})
        elif action == 'pending':
            if self.authorized():
                try:
                    limit = max(0, int(query.get('limit', '10')))
                except ValueError:
                    return self.reply(400, {'ok': False, 'error': 'limit must be a number'})
                device = query.get('device_id', '')
                with lock:
                    batch = [m for m in self.server.messages if m['status'] == 'pending'][:limit]
                    for m in batch:
                        change(m, 'sending', device=device)
                self.reply(200, {'ok': True, 'messages': [
                    {k: m[k] for k in ('id', 'recipient', 'body', 'sim_slot') if m.get(k) is not None} for m in batch]})
        elif action == 'app_version':
            s = self.server
            if not s.apk:
                return self.reply(200, {'ok': False, 'error': 'No update is offered'})
            with open(s.apk, 'rb') as f:
                sha = s.sha256 or hashlib.sha256(f.read()).hexdigest()
            host = self.headers.get('Host', '127.0.0.1:%d' % s.server_address[1])
            self.reply(200, {'ok': True, 'version_code': s.version_code, 'version_name': s.version_name,
                             'download_url': 'http://%s/update.apk' % host, 'sha256': sha})
        else:
            self.reply(400, {'ok': False, 'error': 'Unknown action: %s' % action})

    def do_POST(self):
        url = urlparse(self.path)
        if url.path != '/api.php' or parse_qs(url.query).get('action') != ['status']:
            return self.reply(400, {'ok': False, 'error': 'Unknown action'})
        if not self.authorized():
            return
        try:
            update = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))) or b'{}')
            msg_id, status = int(update['id']), update['status']
        except (ValueError, KeyError, TypeError):
            return self.reply(400, {'ok': False, 'error': 'Body must be JSON with id and status'})
        if status not in STATUSES:
            return self.reply(400, {'ok': False, 'error': 'Unknown status: %s' % status})
        with lock:
            message = next((m for m in self.server.messages if m['id'] == msg_id), None)
            if message is None:
                return self.reply(404, {'ok': False, 'error': 'Unknown message id %d' % msg_id})
            change(message, status, error=update.get('error_message'), slot=update.get('sim_slot'),
                   device=update.get('device_id'))
        self.reply(200, {'ok': True, 'id': msg_id, 'status': status})


def change(message, status, error=None, slot=None, device=None):
    message.update(status=status, error=error)
    if slot is not None:
        message['reported_sim_slot'] = slot
    print('status: message %d to %s is now %s%s%s%s' % (
        message['id'], message['recipient'], status, ' (device %s)' % device if device else '',
        ' on SIM slot %s' % slot if slot is not None else '', ': %s' % error if error else ''), flush=True)


def main():
    p = argparse.ArgumentParser(description=__doc__, formatter_class=argparse.RawDescriptionHelpFormatter)
    p.add_argument('--port', type=int, default=8765)
    p.add_argument('--api-key', default='test-key')
    p.add_argument('--messages', help='JSON list of {"recipient", "body", optional "sim_slot"}')
    p.add_argument('--apk', help='APK file offered by action=app_version')
    p.add_argument('--version-code', type=int, default=3)
    p.add_argument('--version-name', default='1.2.0')
    p.add_argument('--sha256', help='checksum to announce instead of the file\'s own')
    a = p.parse_args()
    messages = []
    if a.messages:
        with open(a.messages) as f:
            messages = [dict(m, id=i, status='pending') for i, m in enumerate(json.load(f), 1)]
    server = ThreadingHTTPServer(('127.0.0.1', a.port), Handler)
    server.api_key, server.messages = a.api_key, messages
    server.apk = a.apk and os.path.abspath(a.apk)
    server.version_code, server.version_name, server.sha256 = a.version_code, a.version_name, a.sha256
    print('stub API on http://127.0.0.1:%d/api.php, key %s, %d queued message(s)' % (a.port, a.api_key, len(messages)),
          flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
