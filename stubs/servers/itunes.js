// Stands in for the iTunes Search API (https://itunes.apple.com/search), which can't be had here. It answers the
// requests music/ITunesSongSearch.kt makes, from a small catalogue of its own:
//   GET /search?term=...&media=music&entity=song&limit=N -> {resultCount, results: [{wrapperType, kind, trackId,
//       trackName, artistName, collectionName, artworkUrl100, previewUrl, trackTimeMillis, primaryGenreName}]}
//   a song matches when every word of the term is found in its track, artist, collection or genre name (any case);
//   GET /previews/<trackId>.m4a  the song's preview: a 4-second AAC clip of its own tune (previews/, made by ffmpeg
//       with `node itunes.js --make-previews`; shipped, so serving needs no ffmpeg)
//   GET /artwork/<trackId>.jpg   a 100x100 cover drawn from the song's colour
// Start: `npm ci` once in this folder, then `node itunes.js [port]` (or PORT=...; default 8088), on 127.0.0.1.
// The app's setting: pushclock.itunesBaseUrl=http://127.0.0.1:8088
const http = require('http');
const fs = require('fs');
const path = require('path');
const jpeg = require('jpeg-js');

const PORT = +(process.argv[2] || process.env.PORT || 8088);
const PREVIEWS = path.join(__dirname, 'previews');

// [trackId, trackName, artistName, collectionName, genre, cover colour, tune (semitones above A3)]
const CATALOGUE = [
  [1001, 'Morning Light', 'The Early Risers', 'First Alarm', 'Pop', [250, 190, 60], [0, 4, 7, 12]],
  [1002, 'Rise and Shine', 'Sunny Day Club', 'Wake Up Calls', 'Pop', [255, 140, 40], [7, 4, 0, 4]],
  [1003, 'Coffee Beat', 'DJ Espresso', 'Caffeine Mix', 'Electronic', [120, 70, 40], [0, 0, 12, 7]],
  [1004, 'Push It Up', 'Gym Rats', 'Rep Count', 'Hip-Hop/Rap', [200, 30, 60], [5, 9, 12, 9]],
  [1005, 'Sunrise Run', 'The Early Risers', 'First Alarm', 'Rock', [240, 100, 80], [12, 7, 4, 0]],
  [1006, 'Blue Sky Morning', 'Clear Weather', 'Forecast', 'Alternative', [80, 150, 230], [2, 5, 9, 14]],
  [1007, 'Snooze No More', 'Alarm Bells', 'Ring Ring', 'Rock', [60, 60, 70], [0, 12, 0, 12]],
  [1008, 'Golden Hour', 'Sunny Day Club', 'Wake Up Calls', 'Jazz', [230, 170, 90], [4, 7, 11, 14]],
  [1009, 'Wake Up Song', 'Rooster Collective', 'Farmyard Hits', 'Country', [170, 60, 40], [0, 2, 4, 5]],
  [1010, 'Night Owl Waltz', 'Moonlight Trio', 'After Dark', 'Classical', [40, 40, 110], [9, 7, 5, 4]],
].map(([trackId, trackName, artistName, collectionName, primaryGenreName, colour, tune]) =>
  ({ trackId, trackName, artistName, collectionName, primaryGenreName, colour, tune }));

if (process.argv[2] === '--make-previews') {
  // A tune of four plucked notes, twice over, as mono 16 kHz AAC at 12 kbit/s (about 7 KB a file).
  fs.mkdirSync(PREVIEWS, { recursive: true });
  for (const s of CATALOGUE) {
    const f = s.tune.map((n, i) => `between(mod(t,2),${i / 2},${(i + 1) / 2})*${(220 * 2 ** (n / 12)).toFixed(2)}`).join('+');
    const expr = `0.6*sin(2*PI*(${f})*t)*exp(-4*mod(t,0.5))`;
    require('child_process').execFileSync('ffmpeg', ['-hide_banner', '-loglevel', 'error', '-y', '-f', 'lavfi', '-i',
      `aevalsrc='${expr}':s=16000:d=4`, '-ac', '1', '-c:a', 'aac', '-b:a', '12k', '-movflags', '+faststart',
      '-map_metadata', '-1', '-fflags', '+bitexact', path.join(PREVIEWS, `${s.trackId}.m4a`)]);
  }
  process.exit(0);
}

const words = (s) => s.toLowerCase().normalize('NFKD').replace(/[^\p{L}\p{N}\s]/gu, '').split(/\s+/).filter(Boolean);
function search(q, base) {
  const media = q.get('media') || 'all', entity = q.get('entity') || 'song';
  const limit = Math.min(200, Math.max(1, +(q.get('limit') || 50) || 50));
  const term = words(q.get('term') || '');
  if (!['music', 'all'].includes(media) || !['song', 'musicTrack'].includes(entity) || !term.length) return [];
  return CATALOGUE.filter((s) => {
    const have = words(`${s.trackName} ${s.artistName} ${s.collectionName} ${s.primaryGenreName}`);
    return term.every((t) => have.some((w) => w.startsWith(t)));
  }).slice(0, limit).map(({ colour, tune, ...s }) => ({ wrapperType: 'track', kind: 'song', ...s,
    artworkUrl100: `${base}/artwork/${s.trackId}.jpg`, previewUrl: `${base}/previews/${s.trackId}.m4a`,
    trackTimeMillis: 180000 + (s.trackId % 7) * 11000, country: 'USA', currency: 'USD' }));
}

function artwork(s) {
  // A diagonal fade from the song's colour to a darker shade.
  const w = 100, data = Buffer.alloc(w * w * 4);
  for (let i = 0; i < w * w; i++) {
    const k = 1 - ((i % w) + Math.floor(i / w)) / (4 * w);
    s.colour.forEach((c, j) => { data[i * 4 + j] = Math.round(c * k); });
    data[i * 4 + 3] = 255;
  }
  return jpeg.encode({ data, width: w, height: w }, 80).data;
}

http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  const send = (status, body, type = 'application/json') => { res.writeHead(status, { 'content-type': type }); res.end(body); };
  let m;
  if (req.method !== 'GET') return send(405, '{"errorMessage":"Method not allowed"}');
  if (url.pathname === '/search') {
    const results = search(url.searchParams, `http://${req.headers.host || `127.0.0.1:${PORT}`}`);
    return send(200, JSON.stringify({ resultCount: results.length, results }));
  }
  const song = (id) => CATALOGUE.find((s) => s.trackId === +id);
  if ((m = /^\/previews\/(\d+)\.m4a$/.exec(url.pathname)) && song(m[1])) {
    return fs.readFile(path.join(PREVIEWS, `${m[1]}.m4a`), (e, b) => (e ? send(404, 'missing preview', 'text/plain') : send(200, b, 'audio/mp4')));
  }
  if ((m = /^\/artwork\/(\d+)\.jpg$/.exec(url.pathname)) && song(m[1])) return send(200, artwork(song(m[1])), 'image/jpeg');
  send(404, '{"errorMessage":"Invalid request"}');
}).listen(PORT, '127.0.0.1', () => console.log(`iTunes search stand-in on http://127.0.0.1:${PORT}`));
