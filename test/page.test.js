// The web interface, loaded from its file in jsdom with a fake XtvNative and lists served on 127.0.0.1.
const { test, before, after } = require('node:test');
const assert = require('node:assert');
const http = require('node:http');
const path = require('node:path');
const { JSDOM, VirtualConsole } = require('jsdom');

const lists = {
  '/list.m3u': '#EXTM3U\n' + Array.from({ length: 12 }, (_, i) =>
    `#EXTINF:-1 tvg-name="a,b",Canal ${i + 1}\n#EXTVLCOPT:http-user-agent=x\nhttp://tv/${i + 1}.m3u8\n`).join(''),
  '/hevc.m3u': '#EXTM3U\n#EXTINF:-1,Cine HEVC\nhttp://tv/a\n#EXTINF:-1,Cine H.265\nhttp://tv/b\n' +
    '#EXTINF:-1,Cine h265\nhttp://tv/c\n#EXTINF:-1,Cine\nhttp://tv/d\n',
  '/empty.m3u': '#EXTM3U\n',
  '/live.m3u8': '#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmedia.m3u8\n',
};
let server, origin;
before(async () => {
  server = http.createServer((req, res) => {
    if (!(req.url in lists)) { res.writeHead(404); return res.end(); }
    res.end(lists[req.url]);
  });
  await new Promise((ok) => server.listen(0, '127.0.0.1', ok));
  origin = `http://127.0.0.1:${server.address().port}`;
});
after(() => server.close());

/** Opens the page as MainActivity does, with the given stored values and device answers. */
async function page({ stored = {}, hevc = true, phone = false } = {}) {
  const calls = [];
  const record = (name) => (...args) => { calls.push([name, ...args]); };
  const dom = await JSDOM.fromFile(path.join(__dirname, '../src/main/assets/www/index.html'), {
    url: origin + '/', runScripts: 'dangerously', virtualConsole: new VirtualConsole(),
    beforeParse(window) {
      for (const k in stored) window.localStorage.setItem(k, stored[k]);
      window.XtvNative = {
        canHevc: () => hevc, isPhone: () => phone, landscape: record('landscape'),
        exit: record('exit'), playNative: record('playNative'), playChannel: record('playChannel'),
      };
    },
  });
  const w = dom.window;
  const $ = (id) => w.document.getElementById(id);
  const names = () => [...w.document.querySelectorAll('#list button')].map((b) => b.textContent);
  const until = async (done) => {
    for (let i = 0; i < 200 && !done(); i++) await new Promise((ok) => setTimeout(ok, 10));
    assert.ok(done());
  };
  // The key as MainActivity's dispatchKeyEvent and onActivityResult inject it.
  const key = (kc) => w.eval(`document.dispatchEvent(new KeyboardEvent('keydown',{keyCode:${kc},` +
    `which:${kc},repeat:false,bubbles:true,cancelable:true}))`);
  const last = () => calls[calls.length - 1];
  return { w, $, calls, names, until, key, last };
}

const list = () => ({ stored: { url: origin + '/list.m3u' } });

test('a list is listed and a channel opens with playChannel', async () => {
  const p = await page();
  p.$('url').value = origin + '/list.m3u';
  p.w.document.querySelector('#load button').click();
  await p.until(() => p.names().length === 12);
  assert.strictEqual(p.names()[1], '2. Canal 2');
  assert.strictEqual(p.w.localStorage.getItem('url'), origin + '/list.m3u');
  p.w.document.querySelectorAll('#list button')[1].click();
  assert.deepStrictEqual(p.last(), ['playChannel', 'http://tv/2.m3u8', 'Canal 2', 0, false, true]);
});

test('a stream URL goes to playNative', async () => {
  const p = await page({ stored: { url: origin + '/live.m3u8' } });
  await p.until(() => p.calls.length === 1);
  assert.deepStrictEqual(p.last(), ['playNative', origin + '/live.m3u8', origin + '/live.m3u8']);
  assert.deepStrictEqual(p.names(), []);
});

test('favourites and the landscape choice come back from XtvPlayer', async () => {
  const p = await page({ ...list(), phone: true });
  await p.until(() => p.names().length === 12);
  assert.deepStrictEqual(p.calls, [['landscape', false]]);
  assert.strictEqual(p.$('full').hidden, false);
  p.w.document.querySelectorAll('#list button')[2].click();
  p.w.eval('XtvPlayer.nativeFav(true); XtvPlayer.nativeLand(true)');
  assert.strictEqual(p.names()[2], '3. Canal 3 ★');
  assert.strictEqual(p.$('land').checked, true);
  p.w.document.querySelectorAll('#list button')[2].click();
  assert.deepStrictEqual(p.last(), ['playChannel', 'http://tv/3.m3u8', 'Canal 3', 1, true, true]);
  p.w.eval('XtvPlayer.nativeFav(false)');
  assert.strictEqual(p.names()[2], '3. Canal 3');
  p.$('land').click();
  assert.deepStrictEqual(p.last(), ['landscape', false]);
  assert.strictEqual(p.w.localStorage.getItem('land'), '0');
});

test('channel keys and digits open channels; 27 returns to the list after the player, else exits', async () => {
  const p = await page(list());
  await p.until(() => p.names().length === 12);
  const opened = () => p.last()[1];
  p.key(34);
  assert.strictEqual(opened(), 'http://tv/1.m3u8');
  p.key(33);
  assert.strictEqual(opened(), 'http://tv/12.m3u8');
  p.key(425);
  assert.strictEqual(opened(), 'http://tv/1.m3u8');
  p.key(424);
  assert.strictEqual(opened(), 'http://tv/12.m3u8');
  p.key(27);
  assert.strictEqual(p.w.document.activeElement.textContent, '12. Canal 12');
  assert.strictEqual(opened(), 'http://tv/12.m3u8');
  p.key(38);
  p.key(415);
  assert.strictEqual(opened(), 'http://tv/11.m3u8');
  p.key(49);
  p.key(48);
  await new Promise((ok) => setTimeout(ok, 1600));
  assert.strictEqual(opened(), 'http://tv/10.m3u8');
  p.key(38);
  p.key(27);
  assert.deepStrictEqual(p.last(), ['exit']);
});

test('HEVC channels are left out when canHevc() is false', async () => {
  const p = await page({ stored: { url: origin + '/hevc.m3u' }, hevc: false });
  await p.until(() => p.names().length > 0);
  assert.deepStrictEqual(p.names(), ['1. Cine']);
});

test('the empty field, an empty list and a failed load show their messages', async () => {
  const p = await page();
  p.w.document.querySelector('#load button').click();
  assert.strictEqual(p.$('msg').textContent, 'Escribe una URL');
  for (const [url, msg] of [['/empty.m3u', 'La lista no tiene canales'],
    ['/none.m3u', 'No se pudo cargar la lista'], ['http://127.0.0.1:1/', 'No se pudo cargar la lista']]) {
    p.$('url').value = url.startsWith('/') ? origin + url : url;
    p.w.document.querySelector('#load button').click();
    await p.until(() => p.$('msg').textContent === msg);
  }
  p.w.eval("XtvPlayer.nativeFailed('net')");
  assert.strictEqual(p.$('msg').textContent, 'El canal no responde');
  p.w.eval("XtvPlayer.nativeFailed('format')");
  assert.strictEqual(p.$('msg').textContent, 'Formato no soportado');
  assert.deepStrictEqual(p.calls, []);
});
