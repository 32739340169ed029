// H19: uploads through MainServlet (/main?_utp=...) in the session of a login; the pictures are then fetched by their URL.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const zlib = require('zlib');
const { BASE, md5, sql } = require('./lib.js');

/** A red PNG of w x h pixels. */
function png(w, h) {
  const chunk = (type, data) => {
    const len = Buffer.alloc(4), crc = Buffer.alloc(4);
    len.writeUInt32BE(data.length);
    crc.writeUInt32BE(zlib.crc32(Buffer.concat([Buffer.from(type), data])));
    return Buffer.concat([len, Buffer.from(type), data, crc]);
  };
  const head = Buffer.alloc(13);
  head.writeUInt32BE(w, 0);
  head.writeUInt32BE(h, 4);
  head.set([8, 2, 0, 0, 0], 8);
  const row = Buffer.concat([Buffer.from([0]), Buffer.alloc(w * 3, Buffer.from([255, 0, 0]))]);
  return Buffer.concat([Buffer.from('89504e470d0a1a0a', 'hex'), chunk('IHDR', head),
    chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(h).fill(row)))), chunk('IEND', Buffer.alloc(0))]);
}

/** Width and height of the PNG at the URL. */
async function pngSize(url) {
  const res = await fetch(url);
  assert.strictEqual(res.status, 200, url);
  const bytes = Buffer.from(await res.arrayBuffer());
  return [bytes.readUInt32BE(16), bytes.readUInt32BE(20)];
}

test('logo, user picture and licence go up through MainServlet; the pictures are served', async () => {
  const upload = (type, name, bytes, cookie) => {
    const form = new FormData();
    form.append('file', new Blob([bytes]), name);
    return fetch(BASE + 'main?_utp=' + type, { method: 'POST', body: form, headers: cookie ? { cookie } : {} });
  };
  // no session: nothing is stored
  await upload('logo', 'logo.gif', png(10, 10));
  assert.strictEqual((await fetch(BASE + 'data/0/logo.gif')).status, 404);

  const login = await fetch(BASE + 'login', { method: 'POST', redirect: 'manual',
    body: new URLSearchParams({ user_name: 'admin', user_password: md5('admin') }) });
  assert.strictEqual(login.status, 302);
  const cookie = login.headers.get('set-cookie').split(';')[0];

  await upload('logo', 'our logo.png', png(300, 60), cookie);
  assert.deepStrictEqual(await pngSize(BASE + 'data/0/logo.png'), [300, 60]);

  // the picture is made to fit 100 x 100, its small thumbnail 32 x 32, in the user's folder (FilePath, 3 levels)
  const id = Number(sql("SELECT id_c FROM user_t WHERE customer_id_c=0 AND name_c='admin'")[0][0]);
  const bucket = n => String(n % 100).padStart(2, '0');
  const folder = BASE + `data/0/${bucket(id)}/${bucket(Math.floor(id / 100))}/${id}/`;
  await upload('user_picture', 'me.png', png(400, 200), cookie);
  assert.deepStrictEqual(await pngSize(folder + 'thumb.png'), [100, 50]);
  await upload('user_picture', 'me.png', png(200, 200), cookie);
  assert.deepStrictEqual(await pngSize(folder + 'thumb.png'), [100, 100]);
  assert.deepStrictEqual(await pngSize(folder + 'thumb_sm.png'), [32, 32]);
  // files that are no pictures are not stored under the web data path (nor left there by an earlier run)
  for (const f of ['data/0/logo.html', folder.slice(BASE.length) + 'thumb.html']) fs.rmSync(path.join(process.env.HELPDESK_WEBAPP, f), { force: true });
  await upload('logo', 'logo.html', '<p>logo</p>', cookie);
  assert.strictEqual((await fetch(BASE + 'data/0/logo.html')).status, 404);
  await upload('user_picture', 'me.html', '<p>me</p>', cookie);
  assert.strictEqual((await fetch(folder + 'thumb.html')).status, 404);

  // the licence is kept in the web application's WEB-INF/conf, which is not served
  await upload('upload_license', 'mine.lic', 'licence of i10 ' + Date.now(), cookie);
  assert.strictEqual((await fetch(BASE + 'WEB-INF/conf/license.txt')).status, 404);
  const stored = fs.readFileSync(path.join(process.env.HELPDESK_WEBAPP, 'WEB-INF/conf/license.txt'), 'utf8');
  assert.match(stored, /^licence of i10 \d+$/);
});
