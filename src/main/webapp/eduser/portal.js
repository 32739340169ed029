// Scripts of the end-user portal pages. md5: the MD5 hex of a text (UTF-8), the form of the passwords the help desk stores.
function md5(text) {
  var b = unescape(encodeURIComponent(text)), n = ((b.length + 8) >> 6) + 1, x = new Array(n * 16).fill(0), i, j;
  for (i = 0; i < b.length; i++) x[i >> 2] |= b.charCodeAt(i) << ((i % 4) * 8);
  x[i >> 2] |= 0x80 << ((i % 4) * 8);
  x[n * 16 - 2] = b.length * 8;
  var s = [7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21], h = [0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476];
  for (var k = 0; k < x.length; k += 16) {
    var a = h[0], bb = h[1], c = h[2], d = h[3];
    for (j = 0; j < 64; j++) {
      var r = j >> 4, f, g;
      if (r == 0) { f = (bb & c) | (~bb & d); g = j; }
      else if (r == 1) { f = (d & bb) | (~d & c); g = (5 * j + 1) % 16; }
      else if (r == 2) { f = bb ^ c ^ d; g = (3 * j + 5) % 16; }
      else { f = c ^ (bb | ~d); g = (7 * j) % 16; }
      var t = d; d = c; c = bb;
      var sum = (a + f + ((Math.abs(Math.sin(j + 1)) * 4294967296) | 0) + x[k + g]) | 0, sh = s[r * 4 + j % 4];
      bb = (bb + ((sum << sh) | (sum >>> (32 - sh)))) | 0;
      a = t;
    }
    h[0] = (h[0] + a) | 0; h[1] = (h[1] + bb) | 0; h[2] = (h[2] + c) | 0; h[3] = (h[3] + d) | 0;
  }
  var out = '';
  for (i = 0; i < 16; i++) out += ((h[i >> 2] >>> ((i % 4) * 8)) & 255).toString(16).padStart(2, '0');
  return out;
}

// Fields left empty are not sent (a number or date field would not convert).
function dropEmpty(form) {
  for (var i = 0; i < form.elements.length; i++) if (form.elements[i].name && form.elements[i].value === '') form.elements[i].disabled = true;
}

function getJSON(url, done) {
  fetch(url, { credentials: 'same-origin' }).then(function (r) { return r.json(); }).then(done);
}

// Files chosen in <input type=file id=files> go to upload.do one after another (body = the file): the next one when the
// server has answered, so each finds the session's list of uploads that the first one made; #attaches lists them with "remove".
function attachments() {
  document.getElementById('files').onchange = function () {
    var files = Array.prototype.slice.call(this.files);
    (function next() {
      var file = files.shift();
      if (!file) return;
      fetch('upload.do', { method: 'POST', credentials: 'same-origin', body: file,
        headers: { 'X-File-Name': file.name, 'Content-Type': 'application/octet-stream' } })
        .then(function (r) { return r.text(); }).then(function (text) {
          var reply = eval('(' + text + ')'), li = document.createElement('li');
          if (!reply.success) { li.textContent = file.name + ': not uploaded'; }
          else {
            li.textContent = file.name + ' ';
            var a = li.appendChild(document.createElement('a'));
            a.href = '#'; a.textContent = 'remove';
            a.onclick = function () { getJSON('upload.do?act=remove&key=' + reply.key, function () { li.remove(); }); return false; };
          }
          document.getElementById('attaches').appendChild(li);
        }).finally(next);
    })();
    this.value = '';
  };
}
