// The home page (vellelor.html) in Chromium: V1 tabs by role, V2 About, V3 logout, V4 the home panels' counts.
const test = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { BASE, openBrowser, md5, postLogin, sql } = require('./lib.js');

// The MSP root has tabs of his own: the run's settings (read at the program's first request) name the MSP edition.
const CONFIG = process.env.HELPDESK_CONFIG;
if (CONFIG && !/^edition=/m.test(fs.existsSync(CONFIG) ? fs.readFileSync(CONFIG, 'utf8') : '')) {
  fs.mkdirSync(path.dirname(CONFIG), { recursive: true });
  fs.appendFileSync(CONFIG, '\nedition=MSP\n');
}
// a login goes to vellelor.html while the site's address is set (given back after these tests)
const site = sql("SELECT name_c, value_c FROM property_t WHERE name_c IN ('site.server', 'site.port')");
const setSite = pairs => {
  sql("DELETE FROM property_t WHERE name_c IN ('site.server', 'site.port')");
  for (const [name, value] of pairs) sql('INSERT INTO property_t (name_c, value_c) VALUES (?,?)', name, value);
};
setSite([['site.server', '127.0.0.1'], ['site.port', new URL(BASE).port]]);
const cid = Date.now() % 1000000000 + 1000000, tail = 'home' + cid;
const [agent, end] = [cid + 1, cid + 2];
sql('INSERT INTO customer_t (customer_id_c, customer_name_c, create_time_c, url_tail_c, validated_c, title_c) VALUES (?,?,NOW(),?,1,?)',
  cid, 'Home ' + cid, tail, 'Desk ' + cid);
sql('INSERT INTO user_t (id_c, customer_id_c, name_c, password_c, role_c, validated_c) VALUES (?,?,?,?,2,1), (?,?,?,?,3,1)',
  agent, cid, 'agent', md5('pw'), end, cid, 'end', md5('pw'));
// status, requester, assignee, due: open overdue mine / open unassigned / on hold / resolved mine / closed
[[0, end, agent, 'NOW() - INTERVAL 2 DAY'], [0, agent, 0, 'NULL'], [1, end, 0, 'NULL'], [2, end, agent, 'NULL'], [3, agent, 0, 'NULL']]
  .forEach(([status, user, assignee, due], i) => {
    sql(`INSERT INTO fm_ticket (id_c, customer_id_c, user_id_c, subject_c, status_c, create_date_c, due_date_c) VALUES (?,?,?,?,?,NOW(),${due})`,
      cid + 10 + i, cid, user, 'T' + i, status);
    if (assignee) sql('INSERT INTO fm_ticket_assignee (ticket_id_c, user_id_c) VALUES (?,?)', cid + 10 + i, assignee);
  });
const long = 'Everyone may read this. '.repeat(8) + 'The end of it.';
sql(`INSERT INTO fm_announcement (id_c, customer_id_c, title_c, content_c, type_c, status_c, from_c, to_c) VALUES
  (?,?,'For everyone',?,0,1,NOW(),NULL), (?,?,'Staff only','Agents read this.',0,0,NOW(),NULL),
  (?,?,'Ended','Old news.',0,1,NOW() - INTERVAL 9 DAY,NOW() - INTERVAL 2 DAY), (?,?,'Welcome to ${cid}','Hello from the desk.',1,0,NOW(),NULL)`,
  cid + 20, cid, long, cid + 21, cid, cid + 22, cid, cid + 23, cid);

let browser;
test.before(async () => { browser = await openBrowser(); });
test.after(() => { setSite(site); return browser.close(); });

/** A new browser session logged in through the login servlet, on the page it is sent to. */
async function login(name, password, site) {
  const page = await (await browser.newContext()).newPage();
  const res = await postLogin(page.request, name, password, site ? '?c=' + site : '');
  await page.goto(new URL(res.headers().location, BASE).href);
  await page.waitForSelector('.home-box table td');
  return page;
}
const tabs = page => page.locator('.x-tab-strip-text').allTextContents();
const box = (page, heading) => page.locator('.home-box', { hasText: heading }).last().innerText();

test('V1 the home page shows the tabs of the role and opens the help desk at a tab; no login goes to the help desk', async () => {
  assert.deepStrictEqual(await tabs(await login('admin', 'admin')), ['Home', 'Dashboard', 'Customers', 'Preferences']);
  assert.deepStrictEqual(await tabs(await login('end', 'pw', tail)), ['Home', 'My Tickets', 'FAQs', 'Profile']);
  const page = await login('agent', 'pw', tail);
  assert.match(page.url(), new RegExp('/vellelor\\.html\\?c=' + tail + '$'));
  assert.strictEqual(await page.title(), 'Desk ' + cid);
  assert.deepStrictEqual(await tabs(page), ['Home', 'Dashboard', 'Tickets', 'Report', 'FAQs', 'Users', 'Preferences']);
  await Promise.all([page.waitForURL(/helpdesk\.html/), page.click('.x-tab-strip-text >> text=Tickets')]);
  assert.strictEqual(page.url(), BASE + 'helpdesk.html?tab=tickets&c=' + tail);
  const anonymous = await (await browser.newContext()).newPage();
  await Promise.all([anonymous.waitForURL(BASE + 'helpdesk.html?c=' + tail), anonymous.goto(BASE + 'vellelor.html?c=' + tail)]);
});

test('V2 the About window shows version, build and that the program is not licensed', async () => {
  const page = await login('agent', 'pw', tail);
  await page.click('text=About');
  const about = await page.locator('.about-panel table').innerText();
  assert.match(about, /Version:\s+1\.0\s+Build:\s+\d{8}\.\d{4}\s+Edition:\s+MSP Trial Edition\s+Expires:/);
});

test('V3 logout ends the session', async () => {
  const page = await login('end', 'pw', tail);
  await Promise.all([page.waitForURL(/helpdesk\.html/), page.click('text=Logout[end')]);
  await Promise.all([page.waitForURL(/helpdesk\.html/), page.goto(BASE + 'vellelor.html?c=' + tail)]);
});

test('V4 each role\'s home panel shows its counts, news, welcome page and account', async () => {
  const page = await login('agent', 'pw', tail);
  assert.match(await box(page, 'Summary'), /Open:\s+2\s+On hold:\s+1\s+Resolved:\s+1\s+Closed:\s+1\s+Overdue:\s+1\s+.*Created today:\s+5\s+Assigned to me:\s+2\s+Unassigned:\s+2/s);
  assert.match(await box(page, 'News'), /For everyone[\s\S]*Staff only/);
  assert.match(await box(page, 'Welcome to'), /Welcome to \d+\s+Hello from the desk\./);
  assert.match(await box(page, 'Account'), new RegExp('Name:\\s+Home ' + cid + '\\s+Site:\\s+http://127\\.0\\.0\\.1:\\d+/helpdesk\\.html\\?c=' + tail));
  const endPage = await login('end', 'pw', tail);
  assert.match(await box(endPage, 'Summary'), /^Summary\s+Open:\s+1\s+On hold:\s+1\s+Resolved:\s+1\s+Closed:\s+0$/);
  const news = await box(endPage, 'News');
  assert.ok(news.includes('For everyone') && !news.includes('Staff only') && !news.includes('Ended') && !news.includes('The end of it.'), news);
  await endPage.click('text=For everyone');
  assert.match(await endPage.locator('.x-window').innerText(), /For everyone[\s\S]*The end of it\./);
  const [[customers], [tickets], [users]] = sql(`SELECT COUNT(*) FROM customer_t WHERE customer_id_c>0 UNION ALL
    SELECT COUNT(*) FROM fm_ticket WHERE customer_id_c>0 AND mark_c=0 UNION ALL SELECT COUNT(*) FROM user_t WHERE customer_id_c>0`);
  assert.match(await box(await login('admin', 'admin'), 'Summary'),
    new RegExp(`Customers:\\s+${customers}\\s[\\s\\S]*Tickets:\\s+${tickets}\\s+Users:\\s+${users}$`));
});
