// Stands in for the app's Supabase backend project (auth, PostgREST, storage, realtime, edge functions), which can't
// be had here. It answers the requests supabase-kt 3.6.0 makes for the app's calls (shared notes, area-squads-backend-
// onboarding.md §8), over data kept in memory: every start begins empty.
// Start: `npm ci` once in this folder, then `node backend.js [port]` (or PORT=...; default 54321), on 127.0.0.1.
// The app's settings: pushclock.supabaseUrl=http://127.0.0.1:54321, pushclock.supabaseAnonKey=<the anon key printed
// at start>; the key follows JWT_SECRET (env; a fixed default), so it is the same on every start.
//
// Not rebuilt, plain stand-ins:
// - Google sign-in. POST /auth/v1/token?grant_type=id_token accepts an UNSIGNED JWT from the stand-in issuer:
//     base64url('{"alg":"none","typ":"JWT"}') + "." + base64url(payload) + "."
//   payload {"iss":"local-google-stand-in" (env ID_TOKEN_ISSUER), "sub":"<account id>", "email":"<address>",
//   "name"?: "...", "nonce"?: hex SHA-256 of the raw nonce the app sends, "exp"?: epoch seconds}.
//   One account per sub; the first sign-in creates it.
// - The verify-* photo judgements (see judge() below): answers computed from the decoded JPEG's pixels.
//
// - The analytics endpoint (pushclock.posthogHost may point here): POST /batch, /capture, /e are accepted and dropped;
//   /decide and /flags answer no feature flags.
//
// A request whose apikey is the service key (printed at start) sees every row, as Supabase's service_role does;
// tests use it to read what the app stored (e.g. GET /rest/v1/cancellation_surveys).
const http = require('http');
const crypto = require('crypto');
const { WebSocketServer } = require('ws');
const jpeg = require('jpeg-js');

const PORT = +(process.argv[2] || process.env.PORT || 54321);
const SECRET = process.env.JWT_SECRET || 'pushclock-local-jwt-secret';
const ISSUER = process.env.ID_TOKEN_ISSUER || 'local-google-stand-in';
const MAX_MEMBERS = 8, MAX_SQUADS = 3, INVITE_DAYS = 7, INVITE_USES = 10;

// ---- JWTs -----------------------------------------------------------------------------------------------------
const b64u = (s) => Buffer.from(s).toString('base64url');
const sign = (p) => { const h = b64u('{"alg":"HS256","typ":"JWT"}') + '.' + b64u(JSON.stringify(p));
  return h + '.' + crypto.createHmac('sha256', SECRET).update(h).digest('base64url'); };
function verify(t) {
  const [h, p, s] = String(t || '').split('.');
  if (!s || crypto.createHmac('sha256', SECRET).update(h + '.' + p).digest('base64url') !== s) return null;
  const c = JSON.parse(Buffer.from(p, 'base64url'));
  return c.exp && c.exp * 1000 < Date.now() ? null : c;
}
const ANON_KEY = sign({ iss: 'pushclock-local', role: 'anon', iat: 1700000000, exp: 2000000000 });
const SERVICE_KEY = sign({ iss: 'pushclock-local', role: 'service_role', iat: 1700000000, exp: 2000000000 });

// ---- data -----------------------------------------------------------------------------------------------------
const now = () => new Date().toISOString();
const users = new Map();        // id -> user
const identities = new Map();   // "google:<sub>" -> user id
const refreshTokens = new Map(); // token -> user id
const objects = new Map();      // "avatars/<path>" -> {id, bytes, mimetype, created_at, updated_at}
// code -> {free_access}: FIRST100 exists and grants no free access; no known code grants access
const referralCodes = new Map([['FIRST100', { free_access: false }]]);
const db = { profiles: [], user_backups: [], squads: [], squad_members: [], squad_invites: [], wake_events: [],
  wake_reactions: [], cancellation_surveys: [], referral_redemptions: [] };
// Columns (with defaults) and primary key of each table; unknown columns are refused as PostgREST does.
const schema = {
  profiles: { pk: ['id'], cols: { id: null, display_name: null, avatar_url: null, updated_at: now } },
  user_backups: { pk: ['user_id'], cols: { user_id: null, alarms: () => [], completions: () => ({}), goal_hour: null,
    goal_minute: null, onboarding_completed: false, schema_version: 1, device_updated_at: null, updated_at: now } },
  wake_reactions: { pk: ['event_id', 'user_id'], cols: { event_id: null, user_id: null, emoji: null, created_at: now } },
};

const mySquads = (uid) => db.squad_members.filter((m) => m.user_id === uid).map((m) => m.squad_id);
const squadmates = (uid) => new Set(db.squad_members.filter((m) => mySquads(uid).includes(m.squad_id)).map((m) => m.user_id).concat(uid));
// Row-level visibility (§8.2): own rows, and those of the caller's squads and squadmates.
function visible(table, row, u) {
  if (u.admin) return true;
  const uid = u.id;
  if (!uid) return false;
  switch (table) {
    case 'profiles': return squadmates(uid).has(row.id);
    case 'squads': return mySquads(uid).includes(row.id);
    case 'squad_members': case 'squad_invites': return mySquads(uid).includes(row.squad_id);
    case 'wake_events': return squadmates(uid).has(row.user_id);
    case 'wake_reactions': { const e = db.wake_events.find((x) => x.id === row.event_id); return !!e && visible('wake_events', e, u); }
    default: return row.user_id === uid; // user_backups, cancellation_surveys, referral_redemptions
  }
}
// Who may write a row directly (everything else goes through the RPCs).
function writable(table, row, u) {
  if (u.admin) return true;
  if (table === 'profiles') return row.id === u.id;
  if (table === 'user_backups') return row.user_id === u.id;
  if (table === 'wake_reactions') return row.user_id === u.id && visible(table, row, u);
  return false;
}
function deletable(table, row, u) {
  if (u.admin) return true;
  if (table === 'squad_members') return row.user_id === u.id ||
    db.squads.some((s) => s.id === row.squad_id && s.creator_id === u.id);
  return table === 'wake_reactions' && row.user_id === u.id;
}

// ---- HTTP helpers ---------------------------------------------------------------------------------------------
class ApiError extends Error { constructor(status, body) { super(body.message || body.msg); this.status = status; this.body = body; } }
const pgError = (status, code, message) => new ApiError(status, { code, message, details: null, hint: null });
const raise = (token) => pgError(400, 'P0001', token); // as a plpgsql RAISE EXCEPTION '<token>'
function send(res, status, body, type = 'application/json') {
  const data = body === undefined ? '' : Buffer.isBuffer(body) ? body : JSON.stringify(body);
  res.writeHead(status, { 'content-type': type });
  res.end(data);
}
const readBody = (req) => new Promise((ok, fail) => { const c = []; req.on('data', (d) => c.push(d));
  req.on('end', () => ok(Buffer.concat(c))); req.on('error', fail); });
const json = (buf) => { try { return buf.length ? JSON.parse(buf) : {}; } catch { throw pgError(400, 'PGRST102', 'Invalid JSON body'); } };

// The caller: apikey must be this server's anon or service key; the bearer token, when it is a session's, names the user.
function caller(req, apikey = req.headers.apikey) {
  const key = verify(apikey);
  if (!key || !['anon', 'service_role'].includes(key.role)) throw new ApiError(401, { message: 'Invalid API key', hint: 'Double check your Supabase `anon` or `service_role` API key.' });
  const bearer = (req.headers.authorization || '').replace(/^Bearer /i, '');
  const claims = bearer ? verify(bearer) : key;
  if (!claims) throw pgError(401, 'PGRST301', 'JWT expired or invalid');
  if (claims.role === 'service_role') return { admin: true };
  if (claims.role === 'authenticated' && users.has(claims.sub)) return { id: claims.sub, user: users.get(claims.sub) };
  return {};
}

// ---- auth -----------------------------------------------------------------------------------------------------
function session(uid) {
  const exp = Math.floor(Date.now() / 1000) + 3600, user = users.get(uid);
  const refresh = crypto.randomBytes(16).toString('hex');
  refreshTokens.set(refresh, uid);
  user.last_sign_in_at = now();
  return { access_token: sign({ sub: uid, email: user.email, role: 'authenticated', aud: 'authenticated', session_id: refresh, exp }),
    token_type: 'bearer', expires_in: 3600, expires_at: exp, refresh_token: refresh, user };
}
const authError = (status, code, msg) => new ApiError(status, { code: status, error_code: code, msg, error: code, error_description: msg });
async function auth(req, res, path, q) {
  const u = caller(req);
  if (path === '/auth/v1/token' && req.method === 'POST') {
    const body = json(await readBody(req));
    if (q.get('grant_type') === 'refresh_token') {
      const uid = refreshTokens.get(body.refresh_token);
      if (!uid) throw authError(400, 'refresh_token_not_found', 'Invalid Refresh Token: Refresh Token Not Found');
      refreshTokens.delete(body.refresh_token);
      return send(res, 200, session(uid));
    }
    if (q.get('grant_type') !== 'id_token') throw authError(400, 'unsupported_grant_type', 'Unsupported grant type');
    let claims;
    try { claims = JSON.parse(Buffer.from(String(body.id_token).split('.')[1], 'base64url')); } catch { claims = {}; }
    if (claims.iss !== ISSUER || !claims.sub || !claims.email) throw authError(400, 'bad_oauth_callback', 'Bad ID token');
    if (claims.exp && claims.exp * 1000 < Date.now()) throw authError(400, 'bad_jwt', 'ID token has expired');
    if (claims.nonce && claims.nonce !== crypto.createHash('sha256').update(String(body.nonce || '')).digest('hex'))
      throw authError(400, 'bad_oauth_callback', 'Nonces mismatch');
    let uid = identities.get('google:' + claims.sub);
    if (!uid) {
      uid = crypto.randomUUID();
      identities.set('google:' + claims.sub, uid);
      const t = now(), meta = { sub: claims.sub, email: claims.email, name: claims.name, email_verified: true };
      users.set(uid, { id: uid, aud: 'authenticated', role: 'authenticated', email: claims.email, email_confirmed_at: t,
        phone: '', confirmed_at: t, app_metadata: { provider: 'google', providers: ['google'] }, user_metadata: meta,
        identities: [{ identity_id: crypto.randomUUID(), id: claims.sub, user_id: uid, identity_data: meta, provider: 'google',
          created_at: t, updated_at: t, last_sign_in_at: t }], created_at: t, updated_at: t, is_anonymous: false });
    }
    return send(res, 200, session(uid));
  }
  if (!u.id) throw authError(401, 'no_authorization', 'This endpoint requires a valid Bearer token');
  if (path === '/auth/v1/user' && req.method === 'GET') return send(res, 200, u.user);
  if (path === '/auth/v1/logout' && req.method === 'POST') {
    // scope=global (the default) ends every session of the user; local/others only this one's refresh token.
    const sid = verify((req.headers.authorization || '').slice(7)).session_id;
    for (const [t, id] of refreshTokens) if (id === u.id && (q.get('scope') === 'local' ? t === sid : q.get('scope') === 'others' ? t !== sid : true)) refreshTokens.delete(t);
    return send(res, 204);
  }
  throw authError(404, 'not_found', 'Not found');
}

// ---- PostgREST ------------------------------------------------------------------------------------------------
const unquote = (v) => v.replace(/^"(.*)"$/, '$1');
const cmp = (a, b) => (a == null) - (b == null) || (typeof a === 'number' ? a - Number(b) : String(a) < String(b) ? -1 : String(a) > String(b) ? 1 : 0);
function matcher(q) {
  const tests = [];
  for (const [col, expr] of q) {
    if (['select', 'order', 'limit', 'offset', 'on_conflict', 'columns'].includes(col)) continue;
    const m = /^(not\.)?(eq|neq|gt|gte|lt|lte|in|is)\.(.*)$/s.exec(expr);
    if (!m) throw pgError(400, 'PGRST100', `"failed to parse filter (${expr})"`);
    const [, not, op, raw] = m;
    const list = op === 'in' ? raw.replace(/^\((.*)\)$/s, '$1').split(',').filter((s) => s !== '').map(unquote) : null;
    const t = (r) => { const v = r[col], c = cmp(v, raw);
      switch (op) { case 'eq': return v != null && c === 0; case 'neq': return v != null && c !== 0; case 'gt': return v != null && c > 0;
        case 'gte': return v != null && c >= 0; case 'lt': return v != null && c < 0; case 'lte': return v != null && c <= 0;
        case 'in': return v != null && list.some((x) => cmp(v, x) === 0); case 'is': return String(v ?? null) === raw; } };
    tests.push(not ? (r) => !t(r) : t);
  }
  return (r) => tests.every((t) => t(r));
}
function ordered(rows, q) {
  const order = q.get('order');
  if (order) {
    const keys = order.split(',').map((o) => o.split('.'));
    rows.sort((a, b) => { for (const [col, dir] of keys) { const c = cmp(a[col], b[col]); if (c) return dir === 'desc' ? -c : c; } return 0; });
  }
  const off = +(q.get('offset') || 0);
  return q.has('limit') ? rows.slice(off, off + +q.get('limit')) : rows.slice(off);
}
const pick = (row, q) => { const s = q.get('select') || '*'; if (s === '*') return row;
  return Object.fromEntries(s.split(',').map((c) => [c, row[c] ?? null])); };
function rowFor(table, input) {
  const cols = schema[table].cols;
  for (const k of Object.keys(input)) if (!(k in cols)) throw pgError(400, 'PGRST204', `Could not find the '${k}' column of '${table}' in the schema cache`);
  return Object.fromEntries(Object.entries(cols).map(([k, d]) => [k, k in input ? input[k] : typeof d === 'function' ? d() : d]));
}

async function rest(req, res, path, q) {
  const u = caller(req);
  const name = path.slice('/rest/v1/'.length);
  if (name.startsWith('rpc/')) return send(res, 200, await rpc(name.slice(4), json(await readBody(req)), u) ?? null);
  const rows = db[name];
  if (!rows) throw pgError(404, 'PGRST205', `Could not find the table 'public.${name}' in the schema cache`);
  const prefer = req.headers.prefer || '';
  const reply = (status, out) => /return=representation/.test(prefer) ? send(res, status, out.map((r) => pick(r, q))) : send(res, status === 200 ? 204 : status);
  if (req.method === 'GET') return send(res, 200, ordered(rows.filter((r) => visible(name, r, u)).filter(matcher(q)), q).map((r) => pick(r, q)));
  if (req.method === 'POST') {
    if (!schema[name]) throw pgError(403, '42501', `permission denied for table ${name}`);
    let input = json(await readBody(req));
    input = Array.isArray(input) ? input : [input];
    const merge = /resolution=merge-duplicates/.test(prefer), ignore = /resolution=ignore-duplicates/.test(prefer);
    const key = q.has('on_conflict') ? q.get('on_conflict').split(',') : schema[name].pk;
    const out = [], events = [];
    for (const i of input) {
      const old = rows.find((r) => key.every((k) => r[k] === i[k]));
      rowFor(name, i); // refuses unknown columns
      const row = old && merge ? { ...old, ...i, ...('updated_at' in old && { updated_at: now() }) } : rowFor(name, i);
      if (!writable(name, row, u)) throw pgError(403, '42501', `new row violates row-level security policy for table "${name}"`);
      if (old && ignore) continue;
      if (old && !merge) throw pgError(409, '23505', `duplicate key value violates unique constraint "${name}_pkey"`);
      if (old) { if (!writable(name, old, u)) throw pgError(403, '42501', `new row violates row-level security policy (USING expression) for table "${name}"`);
        Object.keys(old).forEach((k) => delete old[k]); Object.assign(old, row); out.push(old); events.push(['UPDATE', old, row]); }
      else { rows.push(row); out.push(row); events.push(['INSERT', row, null]); }
    }
    events.forEach(([type, row]) => changed(name, type, row));
    return reply(201, out);
  }
  if (req.method === 'DELETE') {
    const gone = rows.filter((r) => visible(name, r, u) && deletable(name, r, u)).filter(matcher(q));
    const watchers = gone.map((r) => [r, subscribersSeeing(name, r)]);
    db[name] = rows.filter((r) => !gone.includes(r));
    if (name === 'squad_members') dropEmptySquads();
    watchers.forEach(([r, subs]) => changed(name, 'DELETE', r, subs));
    return reply(200, gone);
  }
  throw pgError(405, 'PGRST117', `Unsupported HTTP method: ${req.method}`);
}
function dropEmptySquads() {
  const live = new Set(db.squad_members.map((m) => m.squad_id));
  db.squads = db.squads.filter((s) => live.has(s.id));
  db.squad_invites = db.squad_invites.filter((i) => live.has(i.squad_id));
}

// ---- RPCs -----------------------------------------------------------------------------------------------------
const squadView = (s, uid) => ({ squad_id: s.id, name: s.name, emoji: s.emoji,
  member_count: db.squad_members.filter((m) => m.squad_id === s.id).length,
  already_member: db.squad_members.some((m) => m.squad_id === s.id && m.user_id === uid) });
function inviteFor(code) {
  const inv = db.squad_invites.find((i) => i.code === String(code || '').trim().toUpperCase());
  if (!inv) throw raise('invalid_code');
  if (Date.parse(inv.expires_at) <= Date.now()) throw raise('invite_expired');
  if (inv.use_count >= inv.max_uses) throw raise('invite_exhausted');
  return inv;
}
const RPCS = {
  create_squad({ p_name, p_emoji }, uid) {
    const name = String(p_name || '').trim();
    if (!name || [...name].length > 40) throw raise('invalid_name: 1 to 40 characters');
    if (!p_emoji) throw raise('invalid_emoji');
    if (mySquads(uid).length >= MAX_SQUADS) throw raise('too_many_squads');
    const s = { id: crypto.randomUUID(), name, emoji: String(p_emoji), creator_id: uid, created_at: now() };
    db.squads.push(s);
    db.squad_members.push({ squad_id: s.id, user_id: uid, role: 'creator', joined_at: now() });
    const { already_member, ...out } = squadView(s, uid);
    return out;
  },
  create_squad_invite({ p_squad_id }, uid) {
    if (!mySquads(uid).includes(p_squad_id)) throw raise('not_a_member');
    let code;
    do code = Array.from(crypto.randomBytes(8), (b) => String.fromCharCode(65 + (b % 26))).join('');
    while (db.squad_invites.some((i) => i.code === code));
    const inv = { code, squad_id: p_squad_id, created_by: uid, expires_at: new Date(Date.now() + INVITE_DAYS * 864e5).toISOString(),
      max_uses: INVITE_USES, use_count: 0, created_at: now() };
    db.squad_invites.push(inv);
    return { code, expires_at: inv.expires_at, max_uses: inv.max_uses };
  },
  preview_squad_invite({ p_code }, uid) {
    return squadView(db.squads.find((s) => s.id === inviteFor(p_code).squad_id), uid);
  },
  redeem_squad_invite({ p_code }, uid) {
    const inv = inviteFor(p_code), s = db.squads.find((x) => x.id === inv.squad_id);
    if (squadView(s, uid).already_member) return squadView(s, uid);
    if (squadView(s, uid).member_count >= MAX_MEMBERS) throw raise('squad_full');
    if (mySquads(uid).length >= MAX_SQUADS) throw raise('too_many_squads');
    db.squad_members.push({ squad_id: s.id, user_id: uid, role: 'member', joined_at: now() });
    inv.use_count++;
    return { ...squadView(s, uid), already_member: false };
  },
  upsert_wake_event(p, uid) {
    if (!['pending', 'woke_clean', 'woke_late', 'missed'].includes(p.p_result)) throw raise('invalid_result');
    if (!Number.isInteger(p.p_backups_fired) || p.p_backups_fired < 0 || p.p_backups_fired > 50) throw raise('invalid_backups_fired');
    if (!/^\d{4}-\d\d-\d\d$/.test(p.p_local_date || '') || !p.p_id || !p.p_tz || isNaN(Date.parse(p.p_scheduled_at))) throw raise('invalid_event');
    const old = db.wake_events.find((e) => e.id === String(p.p_id).toLowerCase());
    if (old && old.user_id !== uid) throw raise('not_owner');
    const row = { id: String(p.p_id).toLowerCase(), user_id: uid, local_date: p.p_local_date, tz: p.p_tz, scheduled_at: p.p_scheduled_at,
      resolved_at: p.p_resolved_at ?? null, result: p.p_result, backups_fired: p.p_backups_fired, mission_type: p.p_mission_type ?? null,
      mission_meta: p.p_mission_meta ?? null, platform: p.p_platform || 'android', updated_at: now() };
    // One row per user and local day: another id for the same day replaces the earlier row.
    const stale = db.wake_events.filter((e) => e.user_id === uid && e.local_date === row.local_date && e.id !== row.id);
    stale.forEach((e) => { const subs = subscribersSeeing('wake_events', e); db.wake_events.splice(db.wake_events.indexOf(e), 1); changed('wake_events', 'DELETE', e, subs); });
    if (old) Object.assign(old, row); else db.wake_events.push(row);
    changed('wake_events', old ? 'UPDATE' : 'INSERT', old || row);
    return null;
  },
  delete_current_user(_, uid) {
    const events = new Set(db.wake_events.filter((e) => e.user_id === uid).map((e) => e.id));
    db.profiles = db.profiles.filter((r) => r.id !== uid);
    for (const t of ['user_backups', 'squad_members', 'wake_events', 'cancellation_surveys', 'referral_redemptions']) db[t] = db[t].filter((r) => r.user_id !== uid);
    db.wake_reactions = db.wake_reactions.filter((r) => r.user_id !== uid && !events.has(r.event_id));
    dropEmptySquads();
    for (const k of objects.keys()) if (k.startsWith(`avatars/${uid}/`)) objects.delete(k);
    for (const [t, id] of refreshTokens) if (id === uid) refreshTokens.delete(t);
    for (const [k, id] of identities) if (id === uid) identities.delete(k);
    users.delete(uid);
    return null;
  },
  // The onboarding referral code (ReferralCodeService). Attempts are recorded.
  redeem_referral_code({ p_code, p_distinct_id }, uid) {
    const code = String(p_code || '').trim().toUpperCase(), known = referralCodes.get(code);
    db.referral_redemptions.push({ code, distinct_id: String(p_distinct_id || ''), user_id: uid ?? null, found: !!known, created_at: now() });
    return { found: !!known, free_access: !!known?.free_access };
  },
  // The cancel-subscription survey (CancellationSurveyService); may come signed out.
  submit_cancellation_survey({ p_reason, p_feedback }, uid) {
    const reasons = ['too_expensive', 'alarm_didnt_work', 'missions_too_hard', 'still_go_back_to_sleep', 'dont_need_it', 'phone_not_compatible', 'other'];
    if (!reasons.includes(p_reason)) throw raise('invalid_reason');
    if (String(p_feedback ?? '').length > 500) throw raise('feedback_too_long');
    db.cancellation_surveys.push({ id: crypto.randomUUID(), user_id: uid ?? null, reason: p_reason, feedback: String(p_feedback ?? ''), created_at: now() });
    return null;
  },
};
const OPEN_RPCS = ['redeem_referral_code', 'submit_cancellation_survey'];
async function rpc(name, params, u) {
  const f = RPCS[name];
  if (!f) throw pgError(404, 'PGRST202', `Could not find the function public.${name} in the schema cache`);
  if (!u.id && !OPEN_RPCS.includes(name)) throw raise('not_authenticated');
  return f(params || {}, u.id);
}

// ---- storage (bucket "avatars", public; a user writes, lists and deletes only under "<own id>/") ------------------
const fileObject = (key, o) => ({ name: key.split('/').pop(), id: o.id, updated_at: o.updated_at, created_at: o.created_at,
  last_accessed_at: o.updated_at, metadata: { size: o.bytes.length, mimetype: o.mimetype, cacheControl: 'max-age=3600',
    lastModified: o.updated_at, contentLength: o.bytes.length, httpStatusCode: 200, eTag: `"${crypto.createHash('md5').update(o.bytes).digest('hex')}"` } });
const storageError = (status, error, message) => new ApiError(status, { statusCode: String(status), error, message });
async function storage(req, res, path) {
  let m;
  if ((m = /^\/storage\/v1\/object\/public\/(avatars\/.+)$/.exec(path)) && req.method === 'GET') {
    const o = objects.get(decodeURIComponent(m[1]));
    if (!o) throw storageError(404, 'not_found', 'Object not found');
    return send(res, 200, o.bytes, o.mimetype);
  }
  const u = caller(req);
  const mine = (p) => u.admin || (u.id && p.startsWith(u.id + '/'));
  if ((m = /^\/storage\/v1\/object\/list\/(\w+)$/.exec(path)) && req.method === 'POST') {
    if (m[1] !== 'avatars') throw storageError(404, 'Bucket not found', 'Bucket not found');
    const { prefix = '', limit = 100, offset = 0, search = '' } = json(await readBody(req));
    const dir = prefix.replace(/\/$/, '');
    if (!mine(dir + '/')) return send(res, 200, []);
    const out = new Map();
    for (const [key, o] of objects) {
      const rest = key.slice('avatars/'.length);
      if (!rest.startsWith(dir ? dir + '/' : '')) continue;
      const tail = rest.slice(dir ? dir.length + 1 : 0), first = tail.split('/')[0];
      if (!first.includes(search)) continue;
      out.set(first, tail.includes('/') ? { name: first, id: null, updated_at: null, created_at: null, last_accessed_at: null, metadata: null } : fileObject(key, o));
    }
    return send(res, 200, [...out.values()].sort((a, b) => cmp(a.name, b.name)).slice(offset, offset + limit));
  }
  if (path === '/storage/v1/object/avatars' && req.method === 'DELETE') {
    const { prefixes = [] } = json(await readBody(req));
    const gone = prefixes.filter((p) => mine(p) && objects.has('avatars/' + p)).map((p) => {
      const o = objects.get('avatars/' + p); objects.delete('avatars/' + p); return { ...fileObject('avatars/' + p, o), bucket_id: 'avatars' }; });
    return send(res, 200, gone);
  }
  if ((m = /^\/storage\/v1\/object\/(\w+)\/(.+)$/.exec(path)) && req.method === 'POST') {
    if (m[1] !== 'avatars') throw storageError(404, 'Bucket not found', 'Bucket not found');
    const p = decodeURIComponent(m[2]), key = 'avatars/' + p, old = objects.get(key);
    if (!mine(p)) throw storageError(403, 'Unauthorized', 'new row violates row-level security policy');
    if (old && req.headers['x-upsert'] !== 'true') throw storageError(409, 'Duplicate', 'The resource already exists');
    const bytes = await readBody(req);
    if (bytes.length > 5 * 1024 * 1024) throw storageError(413, 'Payload too large', 'The object exceeded the maximum allowed size');
    const t = now(), o = { id: old?.id || crypto.randomUUID(), bytes, mimetype: req.headers['content-type'] || 'application/octet-stream', created_at: old?.created_at || t, updated_at: t };
    objects.set(key, o);
    return send(res, 200, { Key: key, Id: o.id });
  }
  throw storageError(404, 'not_found', 'Not found');
}

// ---- edge functions: verify-* (stand-ins: the real ones judge the photo with an image model) -------------------
// Each answer comes from the decoded JPEG's pixels (mean red/green/blue/brightness, brightness spread, share of dark
// "ink" pixels), never a fixed verdict:
//   verify-sky-photo   is_sky      = upper half is bright (mean > 110) and blue is its strongest channel
//   verify-touch-grass is_touching = green is the strongest channel and stronger than red by 8+
//   verify-bed         is_made     = brightness is even (spread < 45) and the picture isn't dark (mean > 60)
//   verify-photo-object contains_object / verify-custom-photo matches = the picture shows something: not dark
//                                    (mean > 40) and not one flat colour (spread > 12); the target isn't judged
//   verify-drawing     matches     = 0.5% to 60% of pixels are ink (darker than 60% of the mean)
//   verify-meme        matches     = userImage and memeImage look alike: their 8x8 colour grids differ by < 40 on average
// An image that doesn't decode as a JPEG gets HTTP 400, which the app counts as "no verdict".
function stats(b64, part = 1) {
  let img;
  try { img = jpeg.decode(Buffer.from(String(b64 || ''), 'base64'), { maxMemoryUsageInMB: 256 }); }
  catch { throw new ApiError(400, { error: 'image is not a decodable JPEG' }); }
  const { width: w, height: h, data } = img, rows = Math.max(1, Math.floor(h * part)), step = Math.max(1, Math.floor(w * rows / 40000));
  const s = { r: 0, g: 0, b: 0, l: 0, l2: 0, n: 0, grid: new Array(192).fill(0), cells: new Array(64).fill(0) };
  const lum = [];
  for (let i = 0; i < w * rows; i += step) {
    const r = data[i * 4], g = data[i * 4 + 1], b = data[i * 4 + 2], l = 0.299 * r + 0.587 * g + 0.114 * b;
    s.r += r; s.g += g; s.b += b; s.l += l; s.l2 += l * l; s.n++; lum.push(l);
    const c = Math.floor((i % w) * 8 / w) + 8 * Math.floor(Math.floor(i / w) * 8 / rows);
    s.grid[c * 3] += r; s.grid[c * 3 + 1] += g; s.grid[c * 3 + 2] += b; s.cells[c]++;
  }
  for (const k of ['r', 'g', 'b', 'l']) s[k] /= s.n;
  s.spread = Math.sqrt(Math.max(0, s.l2 / s.n - s.l * s.l));
  s.ink = lum.filter((l) => l < 0.6 * s.l).length / s.n;
  s.grid = s.grid.map((v, i) => v / Math.max(1, s.cells[Math.floor(i / 3)]));
  return s;
}
const showsSomething = (s) => s.l > 40 && s.spread > 12;
const JUDGES = {
  'verify-sky-photo': (b) => { const s = stats(b.image, 0.5); return { is_sky: s.l > 110 && s.b >= s.r && s.b >= s.g, reason: 'Sky: brightness and blue of the upper half' }; },
  'verify-touch-grass': (b) => { const s = stats(b.image); return { is_touching: s.g >= s.b && s.g >= s.r + 8, reason: 'Grass: green is the strongest colour' }; },
  'verify-bed': (b) => { const s = stats(b.image); return { is_made: s.spread < 45 && s.l > 60, reason: 'Bed: even, smooth brightness' }; },
  'verify-photo-object': (b) => ({ contains_object: showsSomething(stats(b.image)), reason: `Looked for ${b.target || 'the object'}` }),
  'verify-custom-photo': (b) => ({ matches: showsSomething(stats(b.image)), reason: `Looked for ${b.target || 'the subject'}` }),
  'verify-drawing': (b) => { const s = stats(b.image); return { matches: s.ink > 0.005 && s.ink < 0.6, reason: `Drawing of ${b.prompt || 'the prompt'}` }; },
  'verify-meme': (b) => { const a = stats(b.userImage), m = stats(b.memeImage);
    const d = a.grid.reduce((t, v, i) => t + Math.abs(v - m.grid[i]), 0) / a.grid.length; return { matches: d < 40, reason: 'Meme: colour layout compared' }; },
};
async function functions(req, res, path) {
  caller(req);
  const judge = JUDGES[path.slice('/functions/v1/'.length)];
  if (!judge) return send(res, 404, { error: 'Function not found' });
  if (req.method !== 'POST') return send(res, 405, { error: 'Method not allowed' });
  return send(res, 200, judge(json(await readBody(req))));
}

// ---- HTTP server ----------------------------------------------------------------------------------------------
const server = http.createServer(async (req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1'), path = url.pathname;
  try {
    if (path.startsWith('/auth/v1/')) return await auth(req, res, path, url.searchParams);
    if (path.startsWith('/rest/v1/')) return await rest(req, res, path, url.searchParams);
    if (path.startsWith('/storage/v1/')) return await storage(req, res, path);
    if (path.startsWith('/functions/v1/')) return await functions(req, res, path);
    if (/^\/(batch|capture|e)\/?$/.test(path)) return await readBody(req), send(res, 200, { status: 1 });
    if (/^\/(decide|flags)\/?$/.test(path)) return send(res, 200, { featureFlags: {}, featureFlagPayloads: {}, errorsWhileComputingFlags: false });
    send(res, 404, { message: 'Not found' });
  } catch (e) {
    if (!(e instanceof ApiError)) console.error(e);
    send(res, e.status || 500, e.body || { code: 'XX000', message: String(e.message), details: null, hint: null });
  }
});

// ---- realtime: Phoenix channels over /realtime/v1/websocket (JSON messages {topic, event, payload, ref}) ----------
const wss = new WebSocketServer({ noServer: true });
const subs = new Set(); // {ws, topic, uid, changes: [{id, event, schema, table, filter}]}
let nextChangeId = 1;
server.on('upgrade', (req, socket, head) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const key = verify(url.searchParams.get('apikey'));
  if (url.pathname !== '/realtime/v1/websocket' || !key || !['anon', 'service_role'].includes(key.role)) {
    socket.end('HTTP/1.1 401 Unauthorized\r\n\r\n'); return;
  }
  wss.handleUpgrade(req, socket, head, (ws) => wss.emit('connection', ws));
});
const userOf = (token) => { const c = verify(token); return c && c.role === 'authenticated' && users.has(c.sub) ? c.sub : null; };
wss.on('connection', (ws) => {
  const out = (topic, event, payload, ref = null) => ws.send(JSON.stringify({ topic, event, payload, ref }));
  ws.on('message', (raw) => {
    let m;
    try { m = JSON.parse(raw); } catch { return; }
    const reply = (status, response = {}) => out(m.topic, 'phx_reply', { status, response }, m.ref);
    if (m.topic === 'phoenix' && m.event === 'heartbeat') return reply('ok');
    const mine = [...subs].filter((s) => s.ws === ws && s.topic === m.topic);
    if (m.event === 'phx_join') {
      mine.forEach((s) => subs.delete(s));
      const cfg = m.payload?.config || {};
      const uid = userOf(m.payload?.access_token);
      const changes = (cfg.postgres_changes || []).map((c) => ({ ...c, id: nextChangeId++ }));
      if (changes.length && !uid) return reply('error', { reason: 'Unauthorized: sign in to listen to postgres changes' });
      subs.add({ ws, topic: m.topic, uid, changes });
      reply('ok', { postgres_changes: changes });
      if (changes.length) out(m.topic, 'system', { channel: m.topic.replace(/^realtime:/, ''), extension: 'postgres_changes', message: 'Subscribed to PostgreSQL', status: 'ok' });
      return;
    }
    if (m.event === 'access_token') { mine.forEach((s) => { s.uid = userOf(m.payload?.access_token) || s.uid; }); return; }
    if (m.event === 'phx_leave') { mine.forEach((s) => subs.delete(s)); reply('ok'); return; }
    if (mine.length) reply('ok'); // broadcast/presence are not used by the app: acknowledged, not relayed
    else reply('error', { reason: 'unmatched topic' });
  });
  ws.on('close', () => { for (const s of subs) if (s.ws === ws) subs.delete(s); });
});
const subscribersSeeing = (table, row) => [...subs].filter((s) => s.uid && visible(table, row, { id: s.uid }));
// Tell each subscriber that may see the row (now, or before a delete) about a change of a table it listens to.
function changed(table, type, row, seeing = subscribersSeeing(table, row)) {
  if (!['wake_events', 'wake_reactions'].includes(table)) return; // the realtime publication holds these two
  const data = { schema: 'public', table, commit_timestamp: now(), type, errors: null,
    columns: Object.keys(row).map((name) => ({ name, type: typeof row[name] === 'number' ? 'int4' : 'text' })),
    record: type === 'DELETE' ? {} : row, old_record: type === 'INSERT' ? {} : type === 'DELETE' ? row : { id: row.id } };
  for (const s of seeing) {
    const ids = s.changes.filter((c) => (c.schema || 'public') === 'public' && c.table === table && (c.event === '*' || c.event === type)).map((c) => c.id);
    if (ids.length && s.ws.readyState === 1) s.ws.send(JSON.stringify({ topic: s.topic, event: 'postgres_changes', payload: { ids, data }, ref: null }));
  }
}

server.listen(PORT, '127.0.0.1', () => {
  console.log(`backend stand-in on http://127.0.0.1:${PORT}`);
  console.log(`anon key: ${ANON_KEY}`);
  console.log(`service key: ${SERVICE_KEY}`);
});
