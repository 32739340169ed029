// End-user portal (/eduser/*.do, Struts 2): jobs H23-H25 through HTTP against the running war, then their error paths.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { request } = require('playwright-core');
const { BASE, openBrowser, newPage, md5, postLogin, sql, readMail } = require('./lib.js');

const sfx = String(Date.now());
const user = { id: Number(sfx), name: 'i13eu' + sfx };
const tech = { id: user.id + 1, name: 'i13tech' + sfx };
const cat = user.id + 2;
const dataDir = path.join(path.dirname(process.env.HELPDESK_CONFIG || 'target/e2e/server.properties'), 'data');
const PNG = Buffer.from('iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==', 'base64');

sql('INSERT INTO user_t (id_c, customer_id_c, name_c, password_c, role_c, validated_c) VALUES (?,0,?,?,3,1),(?,0,?,?,2,1)',
  user.id, user.name, md5('pw1'), tech.id, tech.name, md5('x'));
sql('INSERT INTO fm_category (id_c, CUSTOMER_ID_C, CATEGORY_C) VALUES (?,0,?)', cat, 'i13 printers');
sql('INSERT INTO fm_sub_category (id_c, CUSTOMER_ID_C, CATEGORY_ID_C, CATEGORY_C) VALUES (?,0,?,?)', cat + 1, cat, 'i13 toner');

/** A logged-in end user's HTTP client (cookies kept, redirects not followed). */
async function portal(password = 'pw1') {
  const api = await request.newContext({ baseURL: BASE, maxRedirects: 0, extraHTTPHeaders: { 'Accept-Language': 'en' } });
  const r = await postLogin(api, user.name, password);
  assert.equal(r.status(), 302);
  return api;
}
const json = async r => { assert.equal(r.status(), 200); return r.json(); };
const location = r => r.headers().location.replace(/^https?:\/\/[^/]+/, '');
const passwords = async (api, ...p) => (await json(await api.post('eduser/profile.do', { headers: { 'Content-Type': 'application/x-www-form-urlencoded' },
  data: 'act=password' + p.map(x => '&passwords=' + x).join('') }))).changePasswordResult;

test('H23 portal: login page to home, tickets created with attachment and assignee, viewed, commented, resolved, listed', async () => {
  // the login page logs in with the MD5 of the password; with site.* set and the "struts" web client, LoginServlet opens home.do
  const pref = sql('SELECT VALUE_C FROM fm_global_pref WHERE CUSTOMER_ID_C=0 AND TYPE_C=0');
  const site = sql("SELECT name_c, value_c FROM property_t WHERE name_c IN ('site.server','site.port')");
  sql("REPLACE INTO property_t VALUES ('site.server','127.0.0.1'),('site.port','80')");
  sql('REPLACE INTO fm_global_pref VALUES (0,0,?)', '<com.fentenia.data.PrefGlobal_-PrefGeneral><endUserWebClient>struts</endUserWebClient></com.fentenia.data.PrefGlobal_-PrefGeneral>');
  const browser = await openBrowser();
  try {
    const page = await browser.newPage();
    await page.goto(BASE + 'eduser/ticket.do');
    assert.match(page.url(), /\/eduser\/login\.do$/);
    await page.fill('[name=user_name]', user.name);
    await page.fill('[name=password]', 'pw1');
    await Promise.all([page.waitForURL(/\/eduser\/home\.do/), page.click('button')]);
    assert.match(await page.textContent('h1'), new RegExp('Welcome, ' + user.name));
  } finally {
    await browser.close();
    sql("DELETE FROM property_t WHERE name_c IN ('site.server','site.port')");
    for (const [name, value] of site) sql('INSERT INTO property_t VALUES (?,?)', name, value);
    if (pref.length) sql('REPLACE INTO fm_global_pref VALUES (0,0,?)', pref[0][0]);
    else sql('DELETE FROM fm_global_pref WHERE CUSTOMER_ID_C=0 AND TYPE_C=0');
  }

  const api = await portal();
  assert.deepEqual((await json(await api.get('eduser/ticket.do?act=categories'))).categories.filter(c => c.ID == cat),
    [{ ID: cat, category: 'i13 printers' }]);
  assert.deepEqual((await json(await api.get('eduser/ticket.do?act=sub_categories&categoryId=' + cat))).subCategories,
    [{ ID: cat + 1, category: 'i13 toner' }]);
  assert.deepEqual((await json(await api.get('eduser/ticket.do?act=assignees'))).assignees.filter(u => u.id == tech.id),
    [{ id: tech.id, name: tech.name, displayName: null }]);

  assert.equal((await api.get('eduser/ticket.do?act=create')).status(), 200);
  const key = (await (await api.post('eduser/upload.do', { headers: { 'X-File-Name': 'i13.txt', 'Content-Type': 'application/octet-stream' },
    data: 'attached text' })).text()).match(/key: (\d+)/)[1];
  let r = await api.post('eduser/ticket.do', { form: { act: 'create', do: 'submit', 'ticket.subject': 'i13 printer jam ' + sfx,
    'ticket.description': '<p>paper stuck</p>', 'ticket.category.ID': cat, assigneesIds: String(tech.id) } });
  const tid = location(r).match(/^\/eduser\/ticket\.do\?act=view&tid=(\d+)$/)[1];
  assert.deepEqual(sql('SELECT user_id_c FROM fm_ticket_assignee WHERE ticket_id_c=?', tid), [[String(tech.id)]]);
  assert.deepEqual(sql('SELECT CATEGORY_ID_C FROM fm_ticket WHERE ID_C=?', tid), [[String(cat)]]);
  assert.equal(sql('SELECT COUNT(*) FROM fm_ticket_attach WHERE ticket_id_c=?', tid)[0][0], '1');
  assert.ok(!fs.existsSync(path.join(dataDir, 'temp', key)), 'the upload left the temp folder');

  assert.match(await (await api.get('eduser/ticket.do?act=comment&tid=' + tid)).text(), new RegExp('value="' + tid + '"'));
  r = await api.post('eduser/ticket.do', { form: { act: 'comment', do: 'submit', 'ticketComment.ticketID': tid, 'ticketComment.content': 'i13 still jammed' } });
  assert.equal(location(r), '/eduser/ticket.do?act=view&tid=' + tid);
  const view = await (await api.get('eduser/ticket.do?act=view&tid=' + tid)).text();
  for (const text of ['i13 printer jam', '<p>paper stuck</p>', 'i13.txt', 'i13 still jammed', tech.name]) assert.ok(view.includes(text), text);
  r = await api.get('eduser/ticket.do?act=view&oper=resolve&tid=' + tid);
  assert.equal(location(r), '/eduser/ticket.do?act=view&tid=' + tid);
  assert.equal(sql('SELECT STATUS_C FROM fm_ticket WHERE ID_C=?', tid)[0][0], '2');

  await api.post('eduser/ticket.do', { form: { act: 'create', do: 'submit', 'ticket.subject': 'i13 second', 'ticket.description': 'x' } });
  let grid = await json(await api.get('eduser/ticket.do?act=grid&rows=1&page=2&sidx=id&sord=asc'));
  assert.deepEqual([grid.page, grid.total, grid.records, grid.tickets.map(t => t.subject)], [2, 2, 2, ['i13 second']]);
  grid = await json(await api.get('eduser/ticket.do?act=grid&rows=10&page=1&view=resolved'));
  assert.deepEqual(grid.tickets.map(t => [t.ID, t.status.name]), [[Number(tid), grid.tickets[0].status.name]]);
  assert.deepEqual(Object.keys(grid.tickets[0]).sort(), ['ID', 'createDate', 'lastModifiedDate', 'priority', 'status', 'subject']);
  assert.match(await (await api.get('eduser/ticket.do')).text(), /act=grid/);
});

test('H24 profile: edit, picture, e-mails with validation mail, password', async () => {
  const api = await portal();
  let r = await api.post('eduser/profile.do', { form: { act: 'edit', do: 'submit', 'user.displayName': 'I13 User', timezone: 'Asia/Tokyo',
    expireDateMode: 1, expiredDate: '2031-02-03' } });
  assert.equal(location(r), '/eduser/profile.do');
  const [name, zone, offset, expire] = sql('SELECT display_name_c, time_zone_id_c, time_offset_c, password_expire_c FROM user_t WHERE id_c=?', user.id)[0];
  assert.deepEqual([name, zone, offset], ['I13 User', 'Asia/Tokyo', '540']);
  assert.equal(new Date(Number(expire)).getFullYear(), 2031);
  assert.match(await (await api.get('eduser/profile.do')).text(), /value="I13 User"/);

  r = await api.post('eduser/profile.do?act=upload', { multipart: { userPicture: { name: 'me.png', mimeType: 'image/png', buffer: PNG } } });
  assert.equal(location(r), '/eduser/ajax.do?act=picture&result=0');
  assert.match(await (await api.get(location(r).slice(1))).text(), /Picture saved/);
  const photo = sql('SELECT photo_c FROM user_t WHERE id_c=?', user.id)[0][0];
  assert.equal(photo, '/0/' + String(user.id % 100).padStart(2, '0') + '/' + String(Math.floor(user.id / 100) % 100).padStart(2, '0') + '/' + user.id + '/thumb.png');
  for (const file of ['thumb.png', 'thumb_sm.png']) assert.equal((await api.get('data' + photo.replace('thumb.png', file))).status(), 200);

  sql("REPLACE INTO fm_smtp_t (ID_C, CUSTOMER_ID_C, server_c, port_c, from_c) VALUES (0,0,'127.0.0.1',3025,'helpdesk-i13@localhost')");
  const a = 'i13-a-' + sfx + '@localhost', b = 'i13-b-' + sfx + '@localhost';
  const email = async query => (await json(await api.get('eduser/profile.do?act=email&' + query)));
  for (const address of [a, b]) assert.deepEqual((await email('do=add&email=' + address)).emailResult, { succeed: 'true' });
  let list = (await email('do=emails')).userEmails;
  assert.deepEqual(list.map(e => e.email), [a, b]);
  assert.deepEqual((await email('do=primary&email=' + b + '&id=' + list[1].ID)).emailResult, { succeed: 'true' });
  assert.deepEqual((await email('do=emails')).userEmails.map(e => e.email), [b, a]);
  assert.deepEqual((await email('do=delete&email=' + a + '&id=' + list[0].ID)).emailResult, { succeed: 'true' });
  assert.deepEqual((await email('do=delete&email=' + b + '&id=' + list[1].ID)).emailResult, { succeed: 'false' }, 'the primary address stays');
  assert.deepEqual((await email('do=emails')).userEmails.map(e => e.email), [b]);
  assert.deepEqual((await email('do=validation&email=' + b)).emailResult, { succeed: 'true' });
  const mails = await readMail(b, 2);
  assert.equal(mails.length, 2);
  assert.match(mails[1], new RegExp('Dear ' + user.name + ',.*<a href="http://[^/]+/helpdesk\\.html\\?act=ev&k=\\w+">'));

  assert.deepEqual(await passwords(api, md5('pw1'), md5('pw2'), md5('pw2')), { succeed: 'true' });
  assert.equal(sql('SELECT password_c FROM user_t WHERE id_c=?', user.id)[0][0], md5('pw2'));
  await portal('pw2');
  sql('UPDATE user_t SET password_c=? WHERE id_c=?', md5('pw1'), user.id);
});

test('H24 a browser language with no validation mail text of its own gets the English mail', async () => {
  const api = await portal(), address = 'i13-de-' + sfx + '@localhost';
  const r = await api.get('eduser/profile.do?act=email&do=add&email=' + address, { headers: { 'Accept-Language': 'de' } });
  assert.deepEqual((await json(r)).emailResult, { succeed: 'true' });
  assert.match((await readMail(address, 1)).join(), /act=ev&k=\w+/);
});

test('H25 attachments: AJAX and multipart uploads wait in the temp folder until removed', async () => {
  const api = await portal();
  const upload = async options => (await (await api.post('eduser/upload.do', options)).text()).match(/^\{success: true, key: (\d+)\}$/)[1];
  const keys = [await upload({ headers: { 'X-File-Name': 'a.txt', 'Content-Type': 'application/octet-stream' }, data: 'ajax' }),
    await upload({ multipart: { attach: { name: 'b.txt', mimeType: 'text/plain', buffer: Buffer.from('form') } } })];
  assert.deepEqual(keys.map(k => fs.readFileSync(path.join(dataDir, 'temp', k), 'utf8')), ['ajax', 'form']);
  assert.deepEqual(await json(await api.get('eduser/upload.do?act=remove&key=' + keys[0])), { removeResult: 'succeed' });
  assert.deepEqual(keys.map(k => fs.existsSync(path.join(dataDir, 'temp', k))), [false, true]);
  const r = await api.post('eduser/ticket.do', { form: { act: 'create', do: 'submit', 'ticket.subject': 'i13 upload', 'ticket.description': 'x' } });
  const tid = location(r).match(/tid=(\d+)/)[1];
  assert.deepEqual(sql('SELECT display_name_c FROM fm_ticket_attach WHERE ticket_id_c=?', tid), [['b.txt']]);

  // the files of one selection in the form go one after another, and the ticket keeps them all
  const browser = await openBrowser();
  try {
    const page = await newPage(browser);
    assert.equal((await postLogin(page.request, user.name, 'pw1')).status(), 302);
    await page.goto(BASE + 'eduser/ticket.do?act=create');
    let open = 0, most = 0;
    page.on('request', q => { if (q.url().includes('upload.do')) most = Math.max(most, ++open); });
    page.on('requestfinished', q => { if (q.url().includes('upload.do')) open--; });
    await page.setInputFiles('#files', ['c', 'd', 'e'].map(n => ({ name: n + '.txt', mimeType: 'text/plain', buffer: Buffer.from(n) })));
    await page.waitForFunction(() => document.querySelectorAll('#attaches li').length == 3);
    assert.equal(most, 1, 'one upload at a time');
    await page.fill('[name="ticket.subject"]', 'i27 three files');
    await page.fill('[name="ticket.description"]', 'x');
    await Promise.all([page.waitForURL(/act=view&tid=/), page.click('text=Send')]);
    assert.deepEqual(sql('SELECT display_name_c FROM fm_ticket_attach WHERE ticket_id_c=? ORDER BY 1', page.url().match(/tid=(\d+)/)[1]),
      [['c.txt'], ['d.txt'], ['e.txt']]);
  } finally {
    await browser.close();
  }
});

test('portal error paths: logged out, unknown act, blank ticket, missing ticket, no picture, duplicate e-mail, wrong passwords', async () => {
  const anon = await request.newContext({ baseURL: BASE, maxRedirects: 0 });
  for (const url of ['eduser/home.do', 'eduser/ticket.do?act=grid', 'eduser/profile.do', 'eduser/upload.do', 'eduser/ajax.do'])
    assert.equal(location(await anon.get(url)), '/eduser/login.do', url);
  assert.equal((await anon.get('eduser/login.do')).status(), 200);

  const api = await portal();
  assert.equal((await api.get('eduser/ticket.do?act=nothing')).status(), 400);
  const r = await api.post('eduser/ticket.do', { form: { act: 'create', do: 'submit', 'ticket.subject': ' ', 'ticket.description': 'x' } });
  assert.equal(r.status(), 200);
  assert.match(await r.text(), /<h1>New ticket<\/h1>/);
  assert.match(await (await api.get('eduser/ticket.do?act=view')).text(), /act=grid/);
  assert.equal(location(await api.post('eduser/profile.do?act=upload')), '/eduser/ajax.do?act=picture&result=1');
  // a file that is no picture is not stored in the user's web data folder
  const pic = await api.post('eduser/profile.do?act=upload', { multipart: { userPicture: { name: 'me.html', mimeType: 'text/html', buffer: Buffer.from('<p>me</p>') } } });
  assert.equal(location(pic), '/eduser/ajax.do?act=picture&result=3');
  const folder = 'data/0/' + String(user.id % 100).padStart(2, '0') + '/' + String(Math.floor(user.id / 100) % 100).padStart(2, '0') + '/' + user.id + '/';
  assert.equal((await api.get(folder + 'thumb.html')).status(), 404);
  const email = 'i13-c-' + sfx + '@localhost';
  const add = async () => (await json(await api.get('eduser/profile.do?act=email&do=add&email=' + email))).emailResult.succeed;
  assert.deepEqual([await add(), await add()], ['true', 'false']);
  const error = async (...p) => (await passwords(api, ...p)).error;
  assert.deepEqual([await error(md5('pw1')), await error(md5('bad'), 'a', 'a'), await error(md5('pw1'), '', ''), await error(md5('pw1'), 'a', 'b')],
    ['wrong.passwords', 'old.password.error', 'new.password.error', 'password.mismatch']);
  // a user the sign-on made has no password: a change is refused, not failed
  sql('UPDATE user_t SET password_c=NULL WHERE id_c=?', user.id);
  assert.equal(await error('', 'a', 'a'), 'old.password.error');
  sql('UPDATE user_t SET password_c=? WHERE id_c=?', md5('pw1'), user.id);
  assert.equal(sql('SELECT password_c FROM user_t WHERE id_c=?', user.id)[0][0], md5('pw1'));
});
