// What the browser tests share: Debian's Chromium through playwright-core, the program's address, its login, its
// database (the mariadb client) and the mail GreenMail holds (POP3 on 127.0.0.1:3110).
const { chromium } = require('playwright-core');
const { execFileSync } = require('child_process');
const assert = require('node:assert');
const crypto = require('crypto');
const net = require('net');

const BASE = process.env.BASE_URL || 'http://127.0.0.1:8080/';
const DB_URL = process.env.DB_URL || 'jdbc:mariadb://127.0.0.1:3306/helpdesk?user=helpdesk&password=helpdesk';

async function openBrowser() {
  return chromium.launch({
    executablePath: '/usr/bin/chromium',
    args: ['--no-sandbox', '--disable-gpu', '--disable-quic', '--no-first-run', '--disable-background-networking',
      '--disable-component-update', '--disable-sync'],
  });
}

/** A page in a new browser context; the alerts it shows are accepted, their messages kept in page.alerts. */
async function newPage(browser) {
  const page = await (await browser.newContext()).newPage();
  page.alerts = [];
  page.on('dialog', d => { page.alerts.push(d.message()); d.accept(); });
  return page;
}

/** Waits (5 s at most) for an alert of the page that holds the text. */
async function alerted(page, text) {
  for (let i = 0; i < 50 && !page.alerts.some(a => a.includes(text)); i++) await page.waitForTimeout(100);
  assert.ok(page.alerts.some(a => a.includes(text)), `alert "${text}" in ${page.alerts}`);
  page.alerts = [];
}

const md5 = s => crypto.createHash('md5').update(s).digest('hex');

/** Logs in through LoginServlet (the MD5 of the password, as the login page sends it) on a playwright request
 * context, e.g. a page's page.request; the answer comes back without following its redirect. */
function postLogin(request, name, password, query = '') {
  return request.post(BASE + 'login' + query, { form: { user_name: name, user_password: md5(password) }, maxRedirects: 0 });
}

/** Runs SQL on the program's database; the rows come back as arrays of strings. */
function sql(statement, ...params) {
  const url = new URL(DB_URL.replace(/^jdbc:/, ''));
  const text = statement.replace(/\?/g, () => {
    const v = params.shift();
    return v === null || v === undefined ? 'NULL' : typeof v === 'number' ? String(v) : "'" + String(v).replace(/[\\']/g, '\\$&') + "'";
  });
  const out = execFileSync('mariadb', ['-h', url.hostname, '-P', url.port || '3306', '-u', url.searchParams.get('user'),
    '-p' + url.searchParams.get('password'), '-N', '-B', url.pathname.slice(1), '-e', text], { encoding: 'utf8' });
  return out.split('\n').filter(l => l.length).map(l => l.split('\t'));
}

/** The mails in a GreenMail mailbox (raw text), removed from it; waits (10 s at most) until there are as many as wanted. */
async function readMail(address, wanted = 0) {
  let mails = await pop3(address);
  for (let i = 0; i < 50 && mails.length < wanted; i++) {
    await new Promise(r => setTimeout(r, 200));
    mails = mails.concat(await pop3(address));
  }
  return mails;
}

function pop3(address) {
  return new Promise((resolve, reject) => {
    const socket = net.connect(3110, '127.0.0.1');
    const commands = ['USER ' + address, 'PASS x', 'STAT'];
    let buffer = '', count = 0, mails = [], retrieving = false;
    socket.setEncoding('utf8');
    socket.on('error', reject);
    socket.on('data', data => {
      buffer += data;
      if (retrieving) {
        const end = buffer.indexOf('\r\n.\r\n');
        if (end < 0) return;
        mails.push(buffer.slice(buffer.indexOf('\r\n') + 2, end));
        buffer = '';
        return next();
      }
      if (!buffer.endsWith('\r\n')) return;
      const line = buffer.trim();
      buffer = '';
      if (!line.startsWith('+OK')) return reject(new Error(line));
      if (commands.length === 0 && count === 0 && /^\+OK \d+ \d+/.test(line)) count = Number(line.split(' ')[1]);
      next();
    });
    function next() {
      if (commands.length) return socket.write(commands.shift() + '\r\n');
      if (mails.length < count) {
        retrieving = true;
        return socket.write('RETR ' + (mails.length + 1) + '\r\n');
      }
      if (retrieving !== 'done') {
        retrieving = 'done';
        for (let i = 1; i <= count; i++) socket.write('DELE ' + i + '\r\n');
        socket.end('QUIT\r\n');
        resolve(mails);
      }
    }
  });
}

module.exports = { BASE, openBrowser, newPage, alerted, md5, postLogin, sql, readMail };
