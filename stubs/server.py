#!/usr/bin/env python3
"""Stand-in for the servers that the app talks to, on this machine, state in memory:
the chat service (MELON_API_* and its websocket at MELON_WS_URL's path), the dating API (SIMPLE_API_*)
and the profile image host (SIMPLE_IMAGE_PROFILE_URL).
Usage: python3 stubs/server.py [PORT] [-- COMMAND...]; with a command, it serves while the command runs
and exits with the command's status. GET /stub/user/NAME shows what it keeps of a user, for the tests."""
import base64, datetime, email.parser, email.policy, hashlib, json, secrets, struct, subprocess, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

API = '/api/1/'
SIMPLE = API + 'simple_japan/'
IMAGES = '/apps/simple_japan/images/profile/'
PAGE = 10
ACTIONS = ('update_last_seen', 'profile_update', 'profile_photo_update', 'favorite_add', 'favorite_delete',
           'is_favorited', 'favorite_list', 'favorited_me_list', 'notification_list', 'feedback_add')
PLACES = [{'Code': '13', 'Name': 'Tokyo'}, {'Code': '27', 'Name': 'Osaka'}, {'Code': '26', 'Name': 'Kyoto'},
          {'Code': '01', 'Name': 'Hokkaido'}, {'Code': '47', 'Name': 'Okinawa'}]

users = {}          # username -> dict
by_token = {}       # melon or simple token -> username
sockets = {}        # username -> set of open websocket handlers
room = {}           # room name -> set of handlers
lock = threading.RLock()


def owner(token, kind):
    """The user whose melon_token or simple_token (kind) this token is, else None."""
    u = users.get(by_token.get(token))
    return u if u and token == u[kind] else None


def now():
    return datetime.datetime.now().strftime('%Y-%m-%d %H:%M:%S')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def log_message(self, *args):
        pass

    def reply(self, body, kind='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(200 if body is not None else 404)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.send_header('Cache-Control', 'no-store')
        self.end_headers()
        self.wfile.write(data)

    def row(self, u):
        photo = 'http://%s%s%s.jpg' % (self.headers['Host'], IMAGES, u['username']) if u.get('photo') else ''
        place = next((p['Name'] for p in PLACES if p['Code'] == u.get('place')), '')
        return {'username': u['username'], 'bio': u.get('bio', ''), 'birth_date': u.get('birth_date', ''),
                'gender': u.get('gender', ''), 'photo': photo, 'place': place}

    def do_GET(self):
        path = urlparse(self.path).path
        with lock:
            if path == '/chatsocket':
                return self.websocket()
            if path.startswith(SIMPLE + 'get_profile_info/'):
                u = users.get(path.rsplit('/', 1)[1])
                return self.reply(self.row(u) if u else {'error': 'not_found'})
            if path == SIMPLE + 'get_places':
                return self.reply(PLACES)
            if path.startswith(IMAGES) and path.endswith('.jpg'):
                u = users.get(path[len(IMAGES):-4])
                return self.reply(u['photo'] if u and u.get('photo') else None, 'image/jpeg')
            if path.startswith('/stub/user/'):
                u = dict(users.get(path.rsplit('/', 1)[1]) or {}, photo=None)
                return self.reply(u)
        self.reply(None)

    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        kind = self.headers.get('Content-Type', '')
        if kind.startswith('multipart/'):
            msg = email.parser.BytesParser(policy=email.policy.HTTP).parsebytes(
                b'Content-Type: ' + kind.encode() + b'\r\n\r\n' + body)
            p = {part.get_param('name', header='content-disposition'): part.get_payload(decode=True)
                 if part.get_filename() else part.get_payload(decode=True).decode() for part in msg.iter_parts()}
        else:
            p = {k: v[0] for k, v in parse_qs(body.decode(), keep_blank_values=True).items()}
        path = urlparse(self.path).path
        with lock:
            if path.startswith(SIMPLE):
                name = path[len(SIMPLE):]
                if name == 'melon_signin':
                    return self.reply(self.signin(p.get('melon_token', '')))
                if name == 'search_profile_with_username':
                    part = p.get('username', '')
                    return self.reply([self.row(u) for u in self.newest() if part in u['username']])
                if name in ('latest_profiles', 'search_profiles'):
                    found = [u for u in self.newest() if name == 'latest_profiles' or self.matches(u, p)]
                    offset = int(p.get('offset') or 0)
                    return self.reply([self.row(u) for u in found[offset:offset + PAGE]])
                me = owner(p.get('token'), 'simple_token')
                if name not in ACTIONS:
                    return self.reply(None)
                if me is None:
                    return self.reply({'error': 'invalid_token'})
                return self.reply(getattr(self, name)(me, p))
            if path == API + 'create_user':
                return self.reply(self.create_user(p))
            if path == API + 'get_user_token':
                u = users.get(p.get('username'))
                ok = u and secrets.compare_digest(u['password'], p.get('password', ''))
                return self.reply({'token': u['melon_token']} if ok else {'error': 'wrong_username_or_password'})
            if path == API + 'update_gcm_id_with_namespace':
                u = owner(p.get('token'), 'melon_token')
                if u is None:
                    return self.reply({'error': 'invalid_token'})
                u['gcm'][p.get('namespace', '')] = p.get('gcm_reg_id', '')
                return self.reply({'success': True})
        self.reply(None)

    # chat service
    def create_user(self, p):
        name = p.get('username', '')
        if not name or not p.get('password') or '/' in name:
            return {'error': 'missing_fields'}
        if name in users:
            return {'error': 'username_not_available'}
        token = secrets.token_hex(16)
        users[name] = {'username': name, 'password': p['password'], 'email': p.get('email', ''),
                       'melon_token': token, 'simple_token': None, 'gcm': {}, 'order': len(users),
                       'favorites': [], 'notifications': [], 'feedbacks': []}
        by_token[token] = name
        return {'token': token}

    # dating API
    def signin(self, melon_token):
        u = owner(melon_token, 'melon_token')
        if u is None:
            return {'error': 'invalid_token'}
        if not u['simple_token']:
            u['simple_token'] = secrets.token_hex(16)
            by_token[u['simple_token']] = u['username']
        return {'token': u['simple_token']}

    def newest(self):
        return sorted(users.values(), key=lambda u: -u['order'])

    def matches(self, u, p):
        for key in ('gender', 'looking_for_male', 'looking_for_female', 'place'):
            if p.get(key) and u.get(key) != p[key]:
                return False
        b = u.get('birth_date', '')
        if p.get('birth_date_start') and not (b and b >= p['birth_date_start']):
            return False
        if p.get('birth_date_end') and not (b and b <= p['birth_date_end']):
            return False
        if p.get('looking_for_age'):
            start, end = u.get('looking_for_age_start'), u.get('looking_for_age_end')
            if not (start and end and int(start) <= int(p['looking_for_age']) <= int(end)):
                return False
        return True

    def update_last_seen(self, me, p):
        me['last_seen'] = now()
        if p.get('gcm_reg_id'):
            me['gcm_reg_id'] = p['gcm_reg_id']
        return {'success': True}

    def profile_update(self, me, p):
        keys = ('bio', 'gender', 'looking_for_male', 'looking_for_female', 'place', 'looking_for_age_start',
                'looking_for_age_end', 'birth_date', 'gcm_reg_id')
        me.update({k: v for k, v in p.items() if k in keys})
        return {'success': True}

    def profile_photo_update(self, me, p):
        if not isinstance(p.get('photo'), bytes):
            return {'error': 'no_photo'}
        me['photo'] = p['photo']
        return {'success': True}

    def favorite_add(self, me, p):
        other = users.get(p.get('favorited_username'))
        if other is None or other is me:
            return {'success': False}
        if other['username'] not in me['favorites']:
            me['favorites'].append(other['username'])
            other['notifications'].append({'text': me['username'] + ' added you to favorites',
                                           'click_type': 'profile', 'click_value': me['username'],
                                           'created_at': now()})
        return {'success': True}

    def favorite_delete(self, me, p):
        if p.get('favorited_username') not in me['favorites']:
            return {'success': False}
        me['favorites'].remove(p['favorited_username'])
        return {'success': True}

    def is_favorited(self, me, p):
        return {'is_favorited': p.get('favorited_username') in me['favorites']}

    def favorite_list(self, me, p):
        return [self.row(users[n]) for n in reversed(me['favorites'])]

    def favorited_me_list(self, me, p):
        return [self.row(u) for u in self.newest() if me['username'] in u['favorites']]

    def notification_list(self, me, p):
        return list(reversed(me['notifications']))

    def feedback_add(self, me, p):
        if not p.get('text', '').strip():
            return {'success': False}
        me['feedbacks'].append(p['text'])
        return {'success': True}

    # chat websocket: {"type": "message", "to", "text", "uuid"} -> the user named, as {"type", "from", "text", "uuid"},
    # and {"type": "ack", "uuid"} back; {"type": "join", "room"}; {"type": "room", "room", "text"} -> the room's others
    def websocket(self):
        token = parse_qs(urlparse(self.path).query).get('token', [''])[0]
        me = owner(token, 'melon_token')
        if me is None:
            return self.reply({'error': 'invalid_token'})
        accept = base64.b64encode(hashlib.sha1((self.headers['Sec-WebSocket-Key'] +
                                                '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').encode()).digest())
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', accept.decode())
        self.end_headers()
        self.wfile.flush()
        self.send_lock = threading.Lock()
        sockets.setdefault(me['username'], set()).add(self)
        lock.release()
        try:
            while True:
                opcode, data = self.read_frame()
                if opcode == 8:
                    break
                if opcode == 9:
                    self.send_frame(data, 10)
                if opcode == 1:
                    with lock:
                        self.relay(me['username'], json.loads(data))
        except (ConnectionError, IndexError, struct.error, ValueError):
            pass
        finally:
            lock.acquire()
            sockets[me['username']].discard(self)
            for members in room.values():
                members.discard(self)
            self.close_connection = True

    def relay(self, name, m):
        if m.get('type') == 'message' and m.get('to') in users:
            out = {'type': 'message', 'from': name, 'text': m.get('text', ''), 'uuid': m.get('uuid', '')}
            for s in list(sockets.get(m['to'], ())):
                s.send_frame(json.dumps(out).encode())
            self.send_frame(json.dumps({'type': 'ack', 'uuid': m.get('uuid', '')}).encode())
        elif m.get('type') == 'join':
            room.setdefault(m.get('room', ''), set()).add(self)
        elif m.get('type') == 'room' and self in room.get(m.get('room'), ()):
            out = json.dumps({'type': 'room', 'room': m['room'], 'from': name, 'text': m.get('text', '')}).encode()
            for s in list(room[m['room']] - {self}):
                s.send_frame(out)

    def read_frame(self):
        head = self.rfile.read(2)
        opcode, masked, length = head[0] & 15, head[1] & 128, head[1] & 127
        if length == 126:
            length = struct.unpack('>H', self.rfile.read(2))[0]
        elif length == 127:
            length = struct.unpack('>Q', self.rfile.read(8))[0]
        mask = self.rfile.read(4) if masked else b'\0\0\0\0'
        data = self.rfile.read(length)
        return opcode, bytes(b ^ mask[i % 4] for i, b in enumerate(data))

    def send_frame(self, data, opcode=1):
        n = len(data)
        head = struct.pack('>BB', 128 | opcode, n) if n < 126 else (
            struct.pack('>BBH', 128 | opcode, 126, n) if n < 65536 else struct.pack('>BBQ', 128 | opcode, 127, n))
        try:
            with self.send_lock:
                self.wfile.write(head + data)
                self.wfile.flush()
        except OSError:
            pass


if __name__ == '__main__':
    args = sys.argv[1:]
    command = args[args.index('--') + 1:] if '--' in args else []
    port = int(args[0]) if args and args[0] != '--' else 8081
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    server.daemon_threads = True
    if not command:
        print('stand-in servers on 127.0.0.1:%d' % port)
        server.serve_forever()
    threading.Thread(target=server.serve_forever, daemon=True).start()
    sys.exit(subprocess.call(command))
