// H10-H17: the main panels of helpdesk.html in Chromium (each role's tabs, FAQs, holidays, customers, preferences,
// user import, Zendesk import). Users and customers are made per run (names with "i17"); the settings and rows of
// customer 0 that a test changes are given back.
const { test, before, after } = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const { spawn } = require('child_process');
const { BASE, openBrowser, newPage, alerted, md5, postLogin, sql } = require('./lib.js');

const CONFIG = process.env.HELPDESK_CONFIG;
const ZENDESK_PORT = 8313;
const run = Date.now();
let n = 0, browser, ticket;

function addUser(role, cid = 0) {
  const id = run * 10 + n++, name = `u${n}-i17-${run}`;
  sql('INSERT INTO user_t (id_c, customer_id_c, name_c, password_c, role_c, validated_c, password_expire_c) VALUES (?,?,?,?,?,1,-1)',
    id, cid, name, md5('pw'), role);
  return name;
}

/** A new browser whose session is the user's (none for null), showing helpdesk.html with the query. */
async function open(user, query = '', cid) {
  const page = await newPage(browser);
  if (user) await postLogin(page.request, user, 'pw', cid ? '?cid=' + cid : '');
  await page.goto(BASE + 'helpdesk.html' + query);
  return page;
}
const active = page => page.locator('.x-tab-strip-active').first().innerText();
const click = (scope, name) => scope.getByRole('button', { name, exact: true }).last().click();
const tab = (page, name) => page.locator('.x-tab-strip-text', { hasText: name }).click();
const win = (page, text) => page.locator('.x-window', { hasText: text }).last();
const row = (page, text) => page.locator('.x-grid3-row', { hasText: text });

before(async () => {
  browser = await openBrowser();
  // a ticket of an end user made through the portal, with a comment
  const page = await open(addUser(3), '');
  await page.request.get(BASE + 'eduser/ticket.do?act=create');
  const r = await page.request.post(BASE + 'eduser/ticket.do', { maxRedirects: 0,
    form: { act: 'create', do: 'submit', 'ticket.subject': 'i17 printer', 'ticket.description': '<p>i17 paper jam</p>' } });
  ticket = r.headers().location.match(/tid=(\d+)/)[1];
  sql('INSERT INTO fm_comment (comment_id_c, ticket_id_c, customer_id_c, comment_date_c, content_c) VALUES (?,?,0,NOW(),?)',
    run, ticket, '<p>i17 open the tray</p>');
});
after(() => browser.close());

test('H10 each role lands on its panel; ?tab= picks a tab (else the first); the _Tid ticket opens after login', async () => {
  for (const [role, query, tabs, selected] of [[1, '?tab=dashboard', 'FAQsPreferences', 'FAQs'], [2, '?tab=preferences', 'FAQsPreferences', 'Preferences'],
    [3, '?tab=profile', 'My TicketsFAQsProfile', 'Profile']]) {
    const page = await open(addUser(role), query);
    await page.waitForSelector('.main-header');
    assert.strictEqual((await page.locator('.x-tab-strip').first().locator('.x-tab-strip-text').allInnerTexts()).join(''), tabs);
    assert.strictEqual(await active(page), selected);
    if (role === 3) await page.waitForSelector('iframe[src="eduser/profile.do"]');
  }
  const page = await open(null, '?tid=' + ticket);
  await page.waitForSelector('input[name=user_name]');
  await postLogin(page.request, addUser(2), 'pw');
  await page.goto(BASE + 'helpdesk.html');
  await page.frameLocator('.x-window iframe').locator('text=i17 paper jam').waitFor();
  assert.ok(await win(page, 'Ticket #' + ticket).getByRole('button', { name: 'Make FAQ' }).isVisible());
});

test('H11 FAQs: add, search, view, edit, delete, a draft saved and opened again, one made of a ticket; an empty question refused', async () => {
  const q = 'iq' + String(run).replace(/\d/g, d => 'abcdefghij'[d]), page = await open(null, '?tid=' + ticket);
  await page.waitForSelector('input[name=user_name]');
  await postLogin(page.request, addUser(1), 'pw');
  await page.goto(BASE + 'helpdesk.html');
  await click(page, 'Make FAQ');
  let editor = win(page, 'Add FAQ');
  await editor.frameLocator('iframe').locator('text=i17 open the tray').waitFor();
  assert.strictEqual(await editor.locator('input.x-form-text').first().inputValue(), 'i17 printer');
  await click(editor, 'Submit');
  await editor.waitFor({ state: 'hidden' });
  assert.deepStrictEqual(sql('SELECT question_c, answer_c LIKE ? FROM fm_faq WHERE ticket_id_c=?', '%i17 open the tray%', ticket), [['i17 printer', '1']]);

  await click(page, 'Add');
  editor = win(page, 'Add FAQ');
  await click(editor, 'Submit');
  await alerted(page, 'Question required.');
  await editor.locator('input.x-form-text').first().fill(q + ' draft');
  await click(editor, 'Save as Draft');
  await alerted(page, 'The draft has been saved.');
  await editor.locator('.x-tool-close').click();
  await click(page, 'Drafts');
  await row(page, q + ' draft').dblclick();
  editor = win(page, 'Add FAQ');
  assert.strictEqual(await editor.locator('input.x-form-text').first().inputValue(), q + ' draft');
  await editor.frameLocator('iframe').locator('body').fill('from the draft');
  await click(editor, 'Submit');
  await editor.waitFor({ state: 'hidden' });

  await page.locator('.x-toolbar input.x-form-text').first().fill(q);
  await click(page, 'Search');
  await page.waitForFunction(() => document.querySelectorAll('.x-grid3-row').length === 1);
  assert.deepStrictEqual(await page.locator('.x-grid3-row').allInnerTexts(), [q + ' draft']);
  await row(page, q + ' draft').dblclick();
  await win(page, q + ' draft').locator('text=from the draft').waitFor();
  await win(page, q + ' draft').locator('.x-tool-close').click();
  await row(page, q + ' draft').click();
  await click(page, 'Edit');
  editor = win(page, 'Add FAQ');
  await editor.locator('input.x-form-text').first().fill(q + ' edited');
  await click(editor, 'Submit');
  await row(page, q + ' edited').click();
  await click(page, 'Delete');
  await row(page, q + ' edited').waitFor({ state: 'detached' });
  assert.deepStrictEqual(sql('SELECT question_c FROM fm_faq WHERE question_c LIKE ?', q + '%'), []);
});

test('H12 a holiday is added, a duplicate refused with its message, then removed', async () => {
  sql("DELETE FROM fm_holiday WHERE customer_id_c=0 AND date_c='2030-12-24'");
  const page = await open(addUser(1), '?tab=preferences');
  await tab(page, 'Holidays');
  for (let i = 0; i < 2; i++) {
    await click(page, 'Add');
    const w = win(page, 'Holidays');
    await w.locator('input').first().fill('2030-12-24');
    await w.locator('textarea').fill('i17 eve');
    await click(w, 'Save');
  }
  await alerted(page, 'Holiday already exists.');
  await win(page, 'Holidays').locator('.x-tool-close').click();
  await row(page, '2030-12-24').click();
  await click(page, 'Remove');
  await row(page, '2030-12-24').waitFor({ state: 'detached' });
  assert.strictEqual(sql("SELECT COUNT(*) FROM fm_holiday WHERE customer_id_c=0 AND date_c='2030-12-24'")[0][0], '0');
});

test('H13 MSP root: customers added, searched, edited; a used site name refused; its own preferences at ?tab=preferences', async () => {
  const config = fs.existsSync(CONFIG) ? fs.readFileSync(CONFIG, 'utf8') : '';
  fs.writeFileSync(CONFIG, 'edition=MSP\n');
  try {
    const root = addUser(0), page = await open(root, '?tab=customers');
    await page.waitForSelector('text=Search Customers');
    for (const [name, site] of [[`Cust i17 ${run}`, `s${run}`], [`Other i17 ${run}`, `s${run}`]]) {
      await click(page, 'Add');
      const w = win(page, 'Login URL'), fields = w.locator('input.x-form-text:not([readonly])');
      await fields.nth(0).fill(name);
      await fields.nth(1).fill(site);
      await click(w, 'Save');
    }
    await alerted(page, 'The site address is already used.');
    await win(page, 'Login URL').locator('.x-tool-close').click();
    await page.locator('.x-panel', { hasText: 'Search Customers' }).locator('input').first().fill(`i17 ${run}`);
    await click(page, 'Search');
    await page.waitForFunction(() => document.querySelectorAll('.x-grid3-row').length === 1);
    await row(page, `Cust i17 ${run}`).click();
    await click(page, 'Edit');
    await win(page, 'Login URL').locator('input.x-form-text:not([readonly])').first().fill(`Cust i17 ${run} b`);
    await click(win(page, 'Login URL'), 'Save');
    await row(page, `Cust i17 ${run} b`).waitFor();
    assert.deepStrictEqual(sql('SELECT url_tail_c, datasource_c, validated_c FROM customer_t WHERE customer_name_c=?', `Cust i17 ${run} b`), [[`s${run}`, 'ds', '1']]);
    const prefs = await open(root, '?tab=preferences');
    await prefs.locator('textarea').first().fill('i17 root');
    assert.deepStrictEqual(await prefs.locator('.x-tab-strip-active').allInnerTexts(), ['Preferences', 'General']);
    assert.strictEqual(await prefs.locator('.x-tab-strip-text', { hasText: 'Appearance' }).count(), 1);
    await click(prefs, 'Save');
    await alerted(prefs, 'The settings have been saved.');
  } finally {
    fs.writeFileSync(CONFIG, config);
  }
});

test('H14 preferences saved and read back after reload; no stored start-up tab shows Dashboard; an empty column list refused', async () => {
  const before = sql('SELECT value_c FROM fm_global_pref WHERE customer_id_c=0 AND type_c=0');
  const user = addUser(1);
  let page = await open(user, '?tab=preferences');
  await page.locator('textarea').first().fill('i17 signature');
  await click(page, 'Save');
  await alerted(page, 'The settings have been saved.');
  await tab(page, 'Appearance');
  // no start-up tab stored: the combo shows the default, Dashboard
  assert.strictEqual(await page.locator('.x-fieldset', { hasText: 'Start-up Tab' }).locator('input.x-form-text').first().inputValue(), 'Dashboard');
  await page.locator('.x-form-trigger').first().click();
  await page.locator('.x-combo-list-item', { hasText: 'Preferences' }).click();
  const ticketColumns = page.locator('.x-fieldset', { hasText: 'Ticket Columns' }).locator('input[type=checkbox]');
  for (let i = 0; i < await ticketColumns.count(); i++) await ticketColumns.nth(i).uncheck();
  await click(page, 'Save');
  await alerted(page, 'Choose at least one column.');
  await ticketColumns.nth(1).check();
  await page.locator('.x-fieldset', { hasText: 'User Columns' }).locator('input[type=checkbox]').first().check();
  await click(page, 'Save');
  await alerted(page, 'The settings have been saved.');
  await tab(page, 'Customer');
  await page.locator('.x-form-trigger').last().click();
  await page.locator('.x-combo-list-item', { hasText: 'Urgent' }).click();
  await click(page, 'Save');
  await alerted(page, 'The settings have been saved.');

  page = await open(user);
  assert.strictEqual(await active(page), 'Preferences');
  assert.strictEqual(await page.locator('textarea').first().inputValue(), 'i17 signature');
  await tab(page, 'Appearance');
  assert.deepStrictEqual(await Promise.all([0, 1].map(i => page.locator('.x-fieldset', { hasText: 'Ticket Columns' }).locator('input[type=checkbox]').nth(i).isChecked())), [false, true]);
  await tab(page, 'Customer');
  assert.strictEqual(await page.locator('input.x-form-text').last().inputValue(), 'Urgent');
  sql('DELETE FROM fm_global_pref WHERE customer_id_c=0 AND type_c=0');
  for (const [v] of before) sql('INSERT INTO fm_global_pref (customer_id_c, type_c, value_c) VALUES (0,0,?)', v);
});

test('H16 users imported from a CSV file on the screen', async () => {
  const page = await open(addUser(1), '?tab=preferences');
  await tab(page, 'Import Users');
  await page.locator('input[type=file]').setInputFiles({ name: 'users.csv', mimeType: 'text/csv',
    buffer: Buffer.from(`name,displayname,email,role\nimp-i17-${run},Imp ${run},imp-i17-${run}@localhost,3\n`) });
  await click(page, 'Import CSV');
  await alerted(page, 'The users have been imported.');
  assert.deepStrictEqual(sql('SELECT display_name_c, role_c FROM user_t WHERE customer_id_c=0 AND name_c=?', `imp-i17-${run}`), [[`Imp ${run}`, '3']]);
});

test('H17 the Zendesk import from its screen, against the Zendesk stand-in', async () => {
  const zendesk = spawn('java', ['stubs/zendesk/ZendeskStandIn.java', String(ZENDESK_PORT), 'stubs/zendesk/data.xml'], { stdio: 'ignore' });
  try {
    const cid = run * 10 + n++;
    sql('INSERT INTO customer_t (CUSTOMER_ID_C, CUSTOMER_NAME_C, URL_TAIL_C, validated_C) VALUES (?,?,?,1)', cid, 'z' + cid, 'z' + cid);
    const page = await open(addUser(1, cid), '?act=import&from=zendesk', cid);
    const fields = page.locator('input.x-form-text');
    await fields.nth(0).fill(`http://127.0.0.1:${ZENDESK_PORT}`);
    await fields.nth(1).fill('agent-i11@zendesk.example');
    await fields.nth(2).fill('zendesk');
    for (let i = 0; i < 100 && !(await page.locator('text=Unsolved tickets').count()); i++) {
      await click(page, 'Get Views');
      await page.waitForTimeout(300);
    }
    await page.locator('label', { hasText: 'Unsolved tickets' }).click();
    await fields.nth(2).fill('wrong');
    await click(page, 'Import');
    await alerted(page, 'Error');
    await fields.nth(2).fill('zendesk');
    await click(page, 'Import');
    await alerted(page, 'The import has finished.');
    assert.deepStrictEqual(sql('SELECT subject_c FROM fm_ticket WHERE customer_id_c=? ORDER BY subject_c', cid), [['Cannot send mail'], ['Mail server down']]);
  } finally {
    zendesk.kill();
  }
});
