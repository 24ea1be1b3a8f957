/*
 * Stand-in for the company's CRM: a small server that answers the caller-id API that
 * CrmApiClient calls, and nothing more. Users, clients and the current release are read from
 * crm-data.json on every request, so editing that file between syncs gives a delta: each client
 * carries a revision (rev), and a client marked "deleted" comes back as a removed id. Uploaded
 * diagnostic events are appended to uploaded-logs.jsonl beside this file.
 *
 *   node stubs/crm-stub.js [port]      (default 8765, on 127.0.0.1)
 */
'use strict';
const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const DATA_FILE = process.env.CRM_DATA || path.join(__dirname, 'crm-data.json');
const LOG_FILE = process.env.CRM_LOGS || path.join(__dirname, 'uploaded-logs.jsonl');
const PORT = Number(process.argv[2] || 8765);
const sessions = new Map(); // session token -> user id

function reply(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

function sync(data, query) {
  const full = query.get('full') === '1';
  const since = full ? -1 : Number(query.get('cursor') || -1);
  const changed = data.clients.filter((c) => c.rev > since);
  const item = ({ rev, deleted, ...rest }) => rest;
  const body = {
    ok: true,
    cursor: String(Math.max(0, ...data.clients.map((c) => c.rev))),
    active_total: data.clients.filter((c) => !c.deleted).length,
    clients: changed.filter((c) => !c.deleted).map(item),
    removed_ids: full ? [] : changed.filter((c) => c.deleted).map((c) => c.id),
  };
  if (data.release) body.release = data.release;
  return body;
}

function handle(req, res, raw) {
  const url = new URL(req.url, 'http://localhost');
  if (url.pathname !== '/caller-id.php') return reply(res, 404, { ok: false, error: 'not found' });
  const data = JSON.parse(fs.readFileSync(DATA_FILE, 'utf8'));
  const body = raw ? JSON.parse(raw) : {};
  const action = url.searchParams.get('action');

  if (action === 'login') {
    const user = data.users.find((u) => u.login === body.login && u.password === body.password);
    if (!user) return reply(res, 403, { ok: false, error: 'Неверный логин или пароль' });
    const token = crypto.randomBytes(32).toString('hex');
    sessions.set(token, user.id);
    return reply(res, 200, {
      ok: true,
      session_token: token,
      csrf: crypto.randomBytes(16).toString('hex'),
      user: { id: user.id, name: user.name, login: user.login, role: user.role },
    });
  }
  if (!sessions.has(req.headers['x-session-token'])) {
    return reply(res, 401, { ok: false, error: 'Сессия недействительна' });
  }
  if (action === 'sync') return reply(res, 200, sync(data, url.searchParams));
  if (action === 'logs') {
    const logs = body.logs || [];
    const device = req.headers['x-device-id'] || '';
    fs.appendFileSync(LOG_FILE, logs.map((l) => JSON.stringify({ device, ...l }) + '\n').join(''));
    return reply(res, 200, { ok: true, accepted_ids: logs.map((l) => l.id) });
  }
  return reply(res, 400, { ok: false, error: 'unknown action' });
}

http.createServer((req, res) => {
  let raw = '';
  req.setEncoding('utf8');
  req.on('data', (chunk) => { raw += chunk; });
  req.on('end', () => {
    try {
      handle(req, res, raw);
    } catch (e) {
      reply(res, 500, { ok: false, error: String(e.message || e) });
    }
  });
}).listen(PORT, '127.0.0.1', () => console.log(`CRM stub on http://127.0.0.1:${PORT}`));
