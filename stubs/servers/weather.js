// Stands in for the Open-Meteo forecast API (api.open-meteo.com/v1/forecast) and geocoding API
// (geocoding-api.open-meteo.com/v1/search), which can't be had here. It answers the requests weather/OpenMeteoService.kt
// makes, in Open-Meteo's JSON shape, with a forecast computed from the coordinates and the date:
//   temperature = yearly mean by latitude + season (by latitude, hemisphere and day of year) + a day/night swing
//                 (coldest near sunrise, warmest mid-afternoon) + a day-to-day anomaly drawn from a hash of place and day;
//   weather_code  = cloud cover and rain drawn from the same hash per day and 3-hour block (snow below 1°C,
//                 thunder in warm rain, fog in the small hours of humid days);
//   is_day        = from the sun: day length from latitude and solar declination, solar noon from longitude.
// Times are local to the place: timezone=auto takes the IANA zone of the nearest known city within 500 km, else a
// whole-hour offset from the longitude. Places are searched in a small gazetteer of its own.
// Start: `node weather.js [port]` (or PORT=...; default 8089; no npm packages needed), on 127.0.0.1.
// The app's setting: pushclock.weather.baseUrl=http://127.0.0.1:8089 (one address for forecast and geocoding).
const http = require('http');
const crypto = require('crypto');

const PORT = +(process.argv[2] || process.env.PORT || 8089);

// [name, latitude, longitude, country, country code, region, IANA zone, elevation m, population]
const PLACES = [
  ['New York', 40.71427, -74.00597, 'United States', 'US', 'New York', 'America/New_York', 10, 8804190],
  ['Los Angeles', 34.05223, -118.24368, 'United States', 'US', 'California', 'America/Los_Angeles', 89, 3898747],
  ['Mexico City', 19.42847, -99.12766, 'Mexico', 'MX', 'Mexico City', 'America/Mexico_City', 2240, 9209944],
  ['São Paulo', -23.5475, -46.63611, 'Brazil', 'BR', 'São Paulo', 'America/Sao_Paulo', 769, 12400232],
  ['Buenos Aires', -34.61315, -58.37723, 'Argentina', 'AR', 'Buenos Aires F.D.', 'America/Argentina/Buenos_Aires', 25, 3054300],
  ['London', 51.50853, -0.12574, 'United Kingdom', 'GB', 'England', 'Europe/London', 25, 8961989],
  ['Paris', 48.85341, 2.3488, 'France', 'FR', 'Île-de-France', 'Europe/Paris', 42, 2138551],
  ['Berlin', 52.52437, 13.41053, 'Germany', 'DE', 'Berlin', 'Europe/Berlin', 74, 3426354],
  ['Reykjavík', 64.13548, -21.89541, 'Iceland', 'IS', 'Capital Region', 'Atlantic/Reykjavik', 16, 118918],
  ['Moscow', 55.75222, 37.61556, 'Russia', 'RU', 'Moscow', 'Europe/Moscow', 144, 10381222],
  ['Cairo', 30.06263, 31.24967, 'Egypt', 'EG', 'Cairo', 'Africa/Cairo', 23, 9606916],
  ['Cape Town', -33.92584, 18.42322, 'South Africa', 'ZA', 'Western Cape', 'Africa/Johannesburg', 7, 3433441],
  ['Mumbai', 19.07283, 72.88261, 'India', 'IN', 'Maharashtra', 'Asia/Kolkata', 14, 12691836],
  ['Singapore', 1.28967, 103.85007, 'Singapore', 'SG', 'Singapore', 'Asia/Singapore', 15, 3547809],
  ['Tokyo', 35.6895, 139.69171, 'Japan', 'JP', 'Tokyo', 'Asia/Tokyo', 44, 8336599],
  ['Sydney', -33.86785, 151.20732, 'Australia', 'AU', 'New South Wales', 'Australia/Sydney', 58, 4627345],
].map(([name, latitude, longitude, country, country_code, admin1, timezone, elevation, population], i) =>
  ({ id: 1000 + i, name, latitude, longitude, elevation, feature_code: 'PPLC', country_code, timezone, population, country, admin1 }));

const rad = Math.PI / 180;
const km = (a, b, c, d) => 6371 * Math.acos(Math.min(1, Math.sin(a * rad) * Math.sin(c * rad) + Math.cos(a * rad) * Math.cos(c * rad) * Math.cos((d - b) * rad)));
// A number in [0, 1) fixed by its parts: the "weather" of one place on one day.
const noise = (...parts) => crypto.createHash('sha256').update(parts.join('|')).digest().readUInt32BE(0) / 2 ** 32;
// Offset of an IANA zone from UTC, in seconds, at instant t (ms).
function zoneOffset(zone, t) {
  const p = Object.fromEntries(new Intl.DateTimeFormat('en-US', { timeZone: zone, hourCycle: 'h23', year: 'numeric', month: 'numeric',
    day: 'numeric', hour: 'numeric', minute: 'numeric', second: 'numeric' }).formatToParts(t).map((x) => [x.type, +x.value]));
  return Math.round((Date.UTC(p.year, p.month - 1, p.day, p.hour, p.minute, p.second) - Math.floor(t / 1000) * 1000) / 1000);
}
const iso = (ms) => new Date(ms).toISOString().slice(0, 16); // local wall time, shifted into a UTC Date
const dayOfYear = (ms) => (ms - Date.UTC(new Date(ms).getUTCFullYear(), 0, 1)) / 864e5;

// The model, at a local wall time (ms, as if UTC) and place.
function weatherAt(lat, lon, off, local) {
  const date = iso(local).slice(0, 10), doy = dayOfYear(local), hour = new Date(local).getUTCHours() + new Date(local).getUTCMinutes() / 60;
  const key = [lat.toFixed(1), lon.toFixed(1)];
  const season = Math.cos(2 * Math.PI * (doy - (lat >= 0 ? 200 : 17)) / 365.25);
  const anomaly = (d) => (noise(...key, d, 't') - 0.5) * 8;
  const next = iso(local + 864e5).slice(0, 10);
  const t = 29 - 0.36 * Math.abs(lat) + 0.2 * Math.abs(lat) * season + 4 * Math.cos(2 * Math.PI * (hour - 15) / 24)
    + anomaly(date) + (anomaly(next) - anomaly(date)) * hour / 24;
  // Sun: declination, half day length, solar noon in local time.
  const decl = -23.44 * Math.cos(2 * Math.PI * (doy + 10) / 365.25);
  const cosW = -Math.tan(lat * rad) * Math.tan(decl * rad);
  const half = cosW <= -1 ? 12 : cosW >= 1 ? 0 : Math.acos(cosW) / rad / 15;
  const noon = 12 + (off / 3600 - lon / 15);
  const isDay = Math.abs(((hour - noon + 36) % 24) - 12) < half ? 1 : 0;
  // Sky: cloudiness of the day, shifted per 3-hour block; rain when the block is wet enough.
  const cloud = noise(...key, date, 'c') * 0.7 + noise(...key, date, Math.floor(hour / 3), 'b') * 0.3;
  const wet = noise(...key, date, 'w'), heavy = noise(...key, date, Math.floor(hour / 3), 'h');
  let code = cloud < 0.2 ? 0 : cloud < 0.4 ? 1 : cloud < 0.6 ? 2 : 3;
  if (cloud > 0.6 && wet > 0.55) code = t < 1 ? (heavy > 0.5 ? 73 : 71) : t > 24 && heavy > 0.7 ? 95 : heavy > 0.6 ? 63 : wet > 0.8 ? 61 : 51;
  else if (wet > 0.85 && hour >= 3 && hour < 8 && cloud > 0.3) code = 45;
  return { temperature_2m: t, weather_code: code, is_day: isDay };
}

const CURRENT = ['temperature_2m', 'weather_code', 'is_day'];
const DAILY = ['temperature_2m_max', 'temperature_2m_min', 'weather_code'];
const UNITS = { temperature_2m: '°C', weather_code: 'wmo code', is_day: '', temperature_2m_max: '°C', temperature_2m_min: '°C', time: 'iso8601', interval: 'seconds' };
class BadRequest extends Error {}
const list = (q, k, allowed) => (q.get(k) || '').split(',').filter(Boolean).map((v) => {
  if (!allowed.includes(v)) throw new BadRequest(`Data corrupted at path ''. Cannot initialize ForecastVariable from invalid String value ${v}.`);
  return v;
});

function forecast(q) {
  const lat = Number(q.get('latitude')), lon = Number(q.get('longitude'));
  if (!q.has('latitude') || !(Math.abs(lat) <= 90)) throw new BadRequest(`Latitude must be in range of -90 to 90°. Given: ${q.get('latitude')}.`);
  if (!q.has('longitude') || !(Math.abs(lon) <= 180)) throw new BadRequest(`Longitude must be in range of -180 to 180°. Given: ${q.get('longitude')}.`);
  const days = +(q.get('forecast_days') || 7);
  if (!(days >= 0 && days <= 16)) throw new BadRequest(`Forecast days is invalid. Allowed range 0 to 16. Given ${days}.`);
  const fahrenheit = q.get('temperature_unit') === 'fahrenheit';
  const conv = (v, k) => (k.startsWith('temperature') ? Math.round((fahrenheit ? v * 9 / 5 + 32 : v) * 10) / 10 : v);
  let zone = q.get('timezone') || 'GMT';
  if (zone === 'auto') {
    const near = PLACES.map((p) => [km(lat, lon, p.latitude, p.longitude), p]).sort((a, b) => a[0] - b[0])[0];
    zone = near[0] < 500 ? near[1].timezone : null;
  }
  const now = Date.now();
  let off;
  try { off = zone ? zoneOffset(zone, now) : Math.round(lon / 15) * 3600; }
  catch { throw new BadRequest(`Invalid timezone ${zone}`); }
  zone ||= off ? `Etc/GMT${off > 0 ? '-' : '+'}${Math.abs(off / 3600)}` : 'GMT';
  const localNow = now + off * 1000, start = Date.parse(iso(localNow).slice(0, 10) + 'T00:00Z'), nDays = days;
  const out = { latitude: lat, longitude: lon, generationtime_ms: 0.1, utc_offset_seconds: off, timezone: zone,
    timezone_abbreviation: off ? `GMT${off > 0 ? '+' : '-'}${Math.abs(off / 3600)}` : 'GMT', elevation: 0 };
  const near = PLACES.find((p) => km(lat, lon, p.latitude, p.longitude) < 30);
  if (near) out.elevation = near.elevation;
  const units = (vars, extra) => Object.fromEntries(extra.concat(vars).map((v) => [v, v.startsWith('temperature') && fahrenheit ? '°F' : UNITS[v]]));
  const cur = list(q, 'current', CURRENT);
  if (cur.length) {
    const t = Math.floor(localNow / 9e5) * 9e5, w = weatherAt(lat, lon, off, t);
    out.current_units = units(cur, ['time', 'interval']);
    out.current = { time: iso(t), interval: 900, ...Object.fromEntries(cur.map((v) => [v, conv(w[v], v)])) };
  }
  const hourly = list(q, 'hourly', CURRENT), daily = list(q, 'daily', DAILY);
  const hours = Array.from({ length: nDays * 24 }, (_, i) => start + i * 36e5);
  const at = hours.map((h) => weatherAt(lat, lon, off, h));
  if (hourly.length) {
    out.hourly_units = units(hourly, ['time']);
    out.hourly = { time: hours.map(iso), ...Object.fromEntries(hourly.map((v) => [v, at.map((w) => conv(w[v], v))])) };
  }
  if (daily.length) {
    const d = Array.from({ length: nDays }, (_, i) => at.slice(i * 24, i * 24 + 24));
    const f = { temperature_2m_max: (day) => Math.max(...day.map((w) => w.temperature_2m)), temperature_2m_min: (day) => Math.min(...day.map((w) => w.temperature_2m)),
      weather_code: (day) => Math.max(...day.map((w) => w.weather_code)) };
    out.daily_units = units(daily, ['time']);
    out.daily = { time: d.map((_, i) => iso(start + i * 864e5).slice(0, 10)), ...Object.fromEntries(daily.map((v) => [v, d.map((day) => conv(f[v](day), v))])) };
  }
  return out;
}

const fold = (s) => s.normalize('NFKD').replace(/\p{M}/gu, '').toLowerCase();
function geocode(q) {
  const name = fold((q.get('name') || '').trim()), count = Math.min(100, Math.max(1, +(q.get('count') || 10) || 10));
  if (name.length < 2) return { generationtime_ms: 0.1 }; // as Open-Meteo: no "results" key when nothing matches
  const results = PLACES.filter((p) => fold(p.name).startsWith(name) || fold(`${p.name}, ${p.country}`).startsWith(name))
    .sort((a, b) => b.population - a.population).slice(0, count);
  return results.length ? { results, generationtime_ms: 0.1 } : { generationtime_ms: 0.1 };
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const send = (status, body) => { res.writeHead(status, { 'content-type': 'application/json; charset=utf-8' }); res.end(JSON.stringify(body)); };
  try {
    if (url.pathname === '/v1/forecast') return send(200, forecast(url.searchParams));
    if (url.pathname === '/v1/search') return send(200, geocode(url.searchParams));
    send(404, { error: true, reason: 'Not Found' });
  } catch (e) {
    if (!(e instanceof BadRequest)) console.error(e);
    send(e instanceof BadRequest ? 400 : 500, { error: true, reason: e.message });
  }
}).listen(PORT, '127.0.0.1', () => console.log(`Open-Meteo stand-in on http://127.0.0.1:${PORT}`));
