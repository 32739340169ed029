// The desktop (index.html) in Chromium: inventory search grids (A8), the install/uninstall wizard (A7), the alert
// chart's image map (A1), for admin signed in through /login; the agents' rows are seeded here.
const { test, before, after } = require('node:test');
const assert = require('node:assert');
const { BASE, openBrowser, postLogin, sql } = require('./lib.js');

let browser, page, cid;
const tag = 'i16' + Date.now();
const id = () => 8000000000000000 + Math.floor(Math.random() * 1e15);
const device = id(), cpu = id(), cd = id();

before(async () => {
  cid = Number(sql("SELECT CUSTOMER_ID_C FROM user_t WHERE NAME_C='admin'")[0][0]);
  sql("INSERT IGNORE INTO device_type_t (CODE_C, TYPE_C) VALUES (1, 'Computer')");
  sql('INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, MANUFACTURER_C, TYPE_C) VALUES (?,?,?,?,1)', device, cid, tag + '-pc', 'Acme');
  sql('INSERT INTO computer_t (DEVICE_ID_C, DISPLAY_NAME_C, DOMAIN_C, MEMORY_C, MODEL_C) VALUES (?,?,?,?,?)', device, tag + '-pc', 'corp.test', 8192, 'T480');
  sql('INSERT INTO component_t (COMPONENT_ID_C, DEVICE_ID_C, NAME_C, MANUFACTURER_C) VALUES (?,?,?,?)', cpu, device, tag + '-cpu', 'Intel');
  sql('INSERT INTO processor_t (COMPONENT_ID_C, FAMILY_C, SPEED_C, SETPPING_C, DESCRIPTION_C) VALUES (?,?,?,?,?)', cpu, '6', 2400, '10', 'x64-cpu');
  sql('INSERT INTO component_t (COMPONENT_ID_C, DEVICE_ID_C, NAME_C, MANUFACTURER_C) VALUES (?,?,?,?)', cd, device, tag + '-cd', 'Lite');
  sql('INSERT INTO cdrom_t (COMPONENT_ID_C, STATUS_C, DESCRIPTION_C) VALUES (?,?,?)', cd, 'OK', 'dvd-drive');
  // a printer by the computer's name: no computer, no deployment target
  sql("INSERT IGNORE INTO device_type_t (CODE_C, TYPE_C) VALUES (2, 'Printer')");
  sql('INSERT INTO device_t (DEVICE_ID_C, CUSTOMER_ID_C, NAME_C, MANUFACTURER_C, TYPE_C) VALUES (?,?,?,?,2)', id(), cid, tag + '-pc', 'Acme');
  sql('INSERT INTO alert_t (ALERT_ID_C, CUSTOMER_ID_C, TIMESTAMP_C) VALUES (?,?,NOW()), (?,?,NOW())', id(), cid, id(), cid);
  browser = await openBrowser();
  page = await browser.newPage({ viewport: { width: 1200, height: 800 } });
  await postLogin(page.request, 'admin', 'admin');
  await page.goto(BASE + 'index.html');
  await page.waitForSelector('select[name=table]');
});
after(() => browser && browser.close());

const click = text => page.click(`button:text-is("${text}")`);
const rowText = async () => (await page.locator('.x-grid3-row').first().innerText()).split(/\s+/).join(' ');

test('A8 a search for computers, processors and CD-ROMs shows the seeded rows in their grids', async () => {
  await page.selectOption('select[name=field]', 'name');
  await page.fill('input[name=value]', tag + '-pc');
  await click('Search');
  await page.waitForSelector(`.x-grid3-row:has-text("${tag}-pc")`);
  assert.strictEqual(await rowText(), `1 ${tag}-pc corp.test 8192 T480 Computer Acme`);
  assert.strictEqual(await page.locator('.x-grid3-row').count(), 1);
  await page.selectOption('select[name=table]', 'PROCESSORS');
  await page.selectOption('select[name=field]', 'name');
  await page.fill('input[name=value]', tag + '-cpu');
  await click('Search');
  await page.waitForSelector(`.x-grid3-row:has-text("${tag}-cpu")`);
  // name, computer, description, family, speed, stepping, manufacturer, count
  assert.strictEqual(await rowText(), `1 ${tag}-cpu ${tag}-pc x64-cpu 6 2400 10 Intel 1`);
  await page.selectOption('select[name=table]', 'CD_ROM');
  await page.selectOption('select[name=field]', 'name');
  await page.fill('input[name=value]', tag + '-cd');
  await click('Search');
  await page.waitForSelector(`.x-grid3-row:has-text("${tag}-cd")`);
  // name, computer, status, description, manufacturer, count
  assert.strictEqual(await rowText(), `1 ${tag}-cd ${tag}-pc OK dvd-drive Lite 1`);
});

test('A7 the wizard refuses a missing name and an unset schedule, and Finish stores the deployment', async () => {
  const refused = async text => { await page.waitForSelector(`text=${text}`); await click('OK'); await page.waitForSelector(`text=${text}`, { state: 'hidden' }); };
  // a click right after a message box closed is now and then lost: it is made once more
  const until = async (button, selector) => {
    await click(button);
    if (!await page.waitForSelector(selector, { timeout: 5000 }).then(() => true, () => false)) await click(button);
    await page.waitForSelector(selector);
  };
  const card = heading => `.x-window .x-panel-header-text:text-is("${heading}")`;
  await click('Install or uninstall software');
  await click('Next');
  await refused('Enter the name of the deployment.');
  await page.fill('input[name=deployName]', tag + ' deploy');
  await page.fill('textarea[name=description]', 'seven zip');
  await until('Next', card('Software to install or uninstall'));
  await until('Previous', card('Basic information'));
  await click('Next');
  await page.fill('input[name=program]', '7z.msi');
  await page.fill('input[name=arguments]', '/quiet');
  await click('Next');
  await page.click(`.x-window .x-grid3-row:has-text("${tag}-pc")`);
  assert.strictEqual(await page.locator(`.x-window .x-grid3-row:has-text("${tag}-pc")`).count(), 1);
  await click('Next');
  await page.click('label:text-is("Once")');
  await click('Finish');
  await refused('Enter the date of the run.');
  await page.fill('input[name=startDate]', '2030-12-31');
  await page.click('.x-window .x-form-trigger >> nth=1');
  await page.click('.x-combo-list-item:text-is("10:30")');
  await page.waitForSelector('.x-combo-list-item:text-is("10:30")', { state: 'hidden' });
  await until('Finish', 'text=The deployment is saved.');
  const [[deploy, type, status, description, start]] = sql('SELECT DEPLOY_ID_C, TYPE_C, STATUS_C, DESCRIPTION_C, START_TIME_C FROM deployment_t WHERE NAME_C=? AND CUSTOMER_ID_C=?', tag + ' deploy', cid);
  assert.deepStrictEqual([type, status, description, start], ['2', '0', 'seven zip', '2030-12-31 10:30:00']);
  assert.deepStrictEqual(sql('SELECT SEQ_C, INSTALL_C, PROGRAM_C, ARGUMENTS_C FROM deploy_task_t WHERE DEPLOY_ID_C=?', deploy), [['0', '1', '7z.msi', '/quiet']]);
  assert.deepStrictEqual(sql('SELECT DEVICE_ID_C FROM deploy_target_t WHERE DEPLOY_ID_C=?', deploy), [[String(device)]]);
  await click('OK');
});

test('A1 the alert chart of the last week has an image map area per day', async () => {
  const today = sql('SELECT DATE_FORMAT(NOW(), "%m-%d"), COUNT(*) FROM alert_t WHERE CUSTOMER_ID_C=? AND TIMESTAMP_C >= CURDATE()', cid)[0];
  await page.click('text=Alerts in the last week');
  await page.waitForSelector('map#alertMap area', { state: 'attached' });
  assert.strictEqual(await page.locator('map#alertMap area').count(), 7);
  assert.strictEqual(await page.locator(`map#alertMap area[title="(rk, ${today[0]}) = ${today[1]}"]`).count(), 1);
  assert.strictEqual(await page.getAttribute('img[usemap="#alertMap"]', 'src').then(s => s.startsWith('chart/alert')), true);
});
