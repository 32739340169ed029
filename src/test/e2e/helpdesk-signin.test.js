// H1-H9: helpdesk.html's start chain and sign-in screens in Chromium. Each test makes its own users (names with
// "i14"), switches the edition through the settings file the war reads, and reads mail from GreenMail.
const { test, before, after } = require('node:test');
const assert = require('node:assert');
const fs = require('fs');
const path = require('path');
const { BASE, openBrowser, newPage, alerted, md5, postLogin, sql, readMail } = require('./lib.js');

const CONFIG = process.env.HELPDESK_CONFIG;
// a link key as the server makes it (com.fentenia.util.SimpleEncrypt.strCode)
const K = Buffer.from('helpdesk-validation');
const key = text => Buffer.from(text).map((b, i) => b ^ K[i % K.length]).toString('hex');
const run = Date.now();
let n = 0, browser;

function edition(props) {
  fs.writeFileSync(CONFIG, props);
}

function addUser(role, { cid = 0, password = 'pw', validated = 1, expire = -1, email } = {}) {
  const id = run * 10 + n++, name = `u${n}-i14-${run}`;
  sql('INSERT INTO user_t (id_c, customer_id_c, name_c, password_c, role_c, validated_c, password_expire_c) VALUES (?,?,?,?,?,?,?)',
    id, cid, name, password && md5(password), role, validated, expire);
  if (email) sql('INSERT INTO fm_user_email (id_c, customer_id_c, user_id_c, email_c, primary_c) VALUES (?,?,?,?,1)', id, cid, id, email);
  return { id, name };
}

function addCustomer(edition = 0, end = null) {
  const id = run * 10 + n++;
  sql('INSERT INTO customer_t (CUSTOMER_ID_C, CUSTOMER_NAME_C, URL_TAIL_C, HOST_C, TITLE_C, validated_C, edition_c, service_end_c) VALUES (?,?,?,?,?,1,?,?)',
    id, 'c' + id, 't' + id, `,d${id}.example,`, 'Desk ' + id, edition, end);
  return id;
}

/** A page in a new context (see newPage) showing helpdesk.html with the query. */
async function open(url) {
  const page = await newPage(browser);
  if (url !== undefined) await page.goto(BASE + 'helpdesk.html' + url);
  return page;
}

async function login(page, name, password) {
  await page.fill('input[name=user_name]', name);
  await page.fill('input[name=user_password]', password);
  await Promise.all([page.waitForResponse(r => r.url().endsWith('/login')), page.press('input[name=user_password]', 'Enter')]);
}

const inputs = page => page.locator('.sign-in input');
const button = (page, text) => page.locator('button', { hasText: text }).click();
/** The query of the help desk link in the last mail to an address. */
async function mailedLink(address) {
  return (await readMail(address, 1)).pop().replace(/=\r\n/g, '').replace(/=3D/g, '=').match(/helpdesk\.html(\?[^"<\s]+)/)[1];
}

before(async () => {
  browser = await openBrowser();
  fs.mkdirSync(path.dirname(CONFIG), { recursive: true });
  edition('edition=STANDARD\n');
  sql("REPLACE INTO fm_smtp_t (ID_C, CUSTOMER_ID_C, server_c, port_c, from_c) VALUES (0,0,'127.0.0.1',3025,'desk-i14@localhost')");
});
after(async () => { edition(''); await browser.close(); });

test('H1 the start chain ends at the login panel', async () => {
  const page = await open('');
  await page.waitForSelector('.sign-in input[name=user_name]');
});

test('H2 a technician logs in to the main panel; a wrong password or unknown user is refused', async () => {
  const tech = addUser(2);
  for (const [name, password] of [[tech.name, 'bad'], ['nobody-i14', 'pw']]) {
    const page = await open('');
    await login(page, name, password);
    // the servlet's answer goes back to the page: loaded anew, it still asks for a login
    await page.waitForURL('**/helpdesk.html');
    await page.reload();
    await page.waitForSelector('input[name=user_name]');
  }
  const page = await open('');
  await login(page, tech.name, 'pw');
  await page.waitForSelector(`.main-header:has-text("${tech.name} (Technician)")`);
});

test('H2 a login starts a new session: the session id held before it is not the user\'s', async () => {
  const tech = addUser(2), page = await open();
  const sessionId = async () => (await page.context().cookies()).find(c => c.name === 'JSESSIONID').value;
  await page.request.get(BASE + 'eduser/home.do', { maxRedirects: 0 });
  const before = await sessionId();
  assert.equal((await postLogin(page.request, tech.name, 'pw')).status(), 302);
  assert.notEqual(await sessionId(), before);
});

test('H3 MSP: ?c=, ?d= and ?cid= pick the customer; an unknown one or a bad cid is refused', async () => {
  edition('edition=MSP\n');
  const cid = addCustomer();
  for (const q of [`?c=t${cid}`, `?d=d${cid}.example`, `?cid=${cid}`]) {
    const page = await open(q);
    await page.waitForFunction(t => document.title === t && document.querySelector('.sign-in'), 'Desk ' + cid);
  }
  await alerted(await open('?c=none-i14'), 'Customer does not exist.');
  await alerted(await open('?cid=x1'), 'Invalid URL.');
  edition('edition=STANDARD\n');
});

test('H4 self-registration when open registration is on, refused when off', async () => {
  sql('DELETE FROM fm_global_pref WHERE CUSTOMER_ID_C=0 AND TYPE_C=2');
  await alerted(await open('?act=register'), 'Registration is not available right now.');
  sql("INSERT INTO fm_global_pref VALUES (0, 2, '<com.fentenia.data.PrefGlobal_-PrefCustomerSettings><openRegister>true</openRegister></com.fentenia.data.PrefGlobal_-PrefCustomerSettings>')");
  const page = await open('?act=register'), name = `reg-i14-${run}`;
  await inputs(page).first().waitFor();
  for (const [i, v] of [name, 'Reg User', name + '@localhost', 'pw1', 'pw1'].entries()) await inputs(page).nth(i).fill(v);
  await button(page, 'Register');
  await alerted(page, 'A mail has been sent');
  assert.match(await mailedLink(name + '@localhost'), /^\?act=validate&vk=[0-9a-f]+$/);
  assert.deepStrictEqual(sql('SELECT role_c, validated_c, password_c FROM user_t WHERE name_c=?', name), [['3', '0', md5('pw1')]]);
  sql('DELETE FROM fm_global_pref WHERE CUSTOMER_ID_C=0 AND TYPE_C=2');
});

test('H5 account and e-mail validation links; a bad key is refused', async () => {
  const user = addUser(3, { validated: 0, email: `ev-i14-${run}@localhost` });
  let page = await open(`?act=validate&vk=${key(`0\t${user.id}\t${Date.now()}`)}`);
  await page.waitForSelector('text=Your account has been validated.');
  page = await open(`?act=ev&k=${key(`0\t${user.id}\tev-i14-${run}@localhost\t${Date.now()}`)}`);
  await page.waitForSelector('text=Your e-mail address has been validated.');
  assert.deepStrictEqual(sql('SELECT u.validated_c, e.validated_c FROM user_t u JOIN fm_user_email e ON e.user_id_c=u.id_c WHERE u.id_c=?', user.id), [['1', '1']]);
  await (await open('?act=validate&vk=abc1')).waitForSelector('text=Invalid URL.');
  await (await open(`?act=ev&k=${key(`0\t${user.id}\tother@localhost\t1`)}`)).waitForSelector('text=Invalid URL.');
});

test('H6 forgot password mails the reset link, which sets a new password that logs in', async () => {
  const address = `reset-i14-${run}@localhost`, user = addUser(2, { email: address });
  let page = await open('?act=forgot-password');
  await inputs(page).first().fill(address);
  await button(page, 'Send');
  await alerted(page, 'A mail with a link');
  page = await open(await mailedLink(address));
  await page.waitForSelector(`.sign-in >> text=${user.name}`);
  await inputs(page).nth(0).fill('new6');
  await inputs(page).nth(1).fill('new6');
  await button(page, 'Reset Password');
  await alerted(page, 'Your password has been set.');
  await page.waitForSelector('input[name=user_name]');
  await login(page, user.name, 'new6');
  await page.waitForSelector('.main-header');
});

test('H7 the "request received" mail with the web-client link creates the password, validates the account, logs in', async () => {
  // an end user not validated yet (signed up, not validated) makes a ticket on the portal; the rule's flag is set
  const address = `web-b24-${run}@localhost`, user = addUser(3, { validated: 0, email: address });
  await alerted(await open('?act=web-client&k=00'), 'Invalid URL.');
  const flag = v => `<appendValidationUrlIfNoValidated>${v}<`;
  sql('UPDATE fm_notification_rule SET rules_c=REPLACE(rules_c, ?, ?) WHERE customer_id_c=0', flag(false), flag(true));
  try {
    const api = (await open()).request;
    await postLogin(api, user.name, 'pw');
    await api.post(BASE + 'eduser/ticket.do', { maxRedirects: 0, form: { act: 'create', do: 'submit', 'ticket.subject': 'b24 web', 'ticket.description': 'x' } });
  } finally {
    sql('UPDATE fm_notification_rule SET rules_c=REPLACE(rules_c, ?, ?) WHERE customer_id_c=0', flag(true), flag(false));
  }
  const page = await open(await mailedLink(address));
  await page.waitForSelector(`.sign-in >> text=${user.name}`);
  await inputs(page).nth(0).fill('web7');
  await inputs(page).nth(1).fill('web7');
  await button(page, 'Create Password');
  await page.waitForSelector('input[name=user_name]');
  assert.deepStrictEqual(sql('SELECT password_c, validated_c FROM user_t WHERE id_c=?', user.id), [[md5('web7'), '1']]);
  await login(page, user.name, 'web7');
  await page.waitForSelector('.main-header');
});

test('H8 an expired password gets the change-password window after login; a wrong old password is told there', async () => {
  const user = addUser(2, { expire: 1000 });
  const page = await open('');
  await login(page, user.name, 'pw');
  const window = page.locator('.x-window', { hasText: 'Your password has expired' });
  for (const old of ['bad', 'pw']) {
    for (const [i, v] of [old, 'new8', 'new8'].entries()) await window.locator('input').nth(i).fill(v);
    await window.locator('button', { hasText: 'OK' }).click();
    if (old === 'bad') { // told, and the window stays
      await alerted(page, 'The old password is wrong.');
      assert.ok(await window.isVisible());
    }
  }
  await window.waitFor({ state: 'hidden' });
  assert.deepStrictEqual(sql('SELECT password_c, password_expire_c FROM user_t WHERE id_c=?', user.id), [[md5('new8'), '-1']]);
});

test('H9 hosted: the login lands on hosted.url; an expired customer\'s admin gets the Service Expired window on ?c= and ?d=, other roles the alert', async () => {
  edition(`edition=MSP\nhosted.edition=true\nhosted.url=${BASE}\n`);
  const cid = addCustomer(1, '2020-01-01');
  for (const [role, q] of [[1, `?c=t${cid}`], [1, `?d=d${cid}.example`], [2, `?c=t${cid}`]]) {
    const user = addUser(role, { cid }), page = await open();
    const res = await postLogin(page.request, user.name, 'pw', q);
    assert.match(res.headers().location, new RegExp(`^${BASE}(helpdesk|vellelor)\\.html\\?c=t${cid}`));
    await page.goto(BASE + 'helpdesk.html' + q);
    if (role === 1) await page.waitForSelector('.x-window >> text=Subscribe New Service');
    else await alerted(page, 'Customer Expired.');
  }
  edition('edition=STANDARD\n');
});
