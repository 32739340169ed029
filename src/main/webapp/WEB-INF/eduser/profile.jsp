<%@ include file="head.jspf" %>
<h1>Profile of <s:property value="user.name"/></h1>
<form method="post" action="profile.do" onsubmit="dropEmpty(this)">
<input type="hidden" name="act" value="edit"><input type="hidden" name="do" value="submit">
<p><label>Name <input name="user.displayName" value="<s:property value="user.displayName"/>"></label>
<label>Phone <input name="user.phone" value="<s:property value="user.phone"/>"></label></p>
<p><label>Time zone <input name="timezone" value="<s:property value="user.timezoneID"/>" placeholder="Europe/Paris"></label></p>
<p>Password expires <label><input type="radio" name="expireDateMode" value="-1" checked> never</label>
<label><input type="radio" name="expireDateMode" value="1"> on <input type="date" name="expiredDate"></label>
<input type="hidden" id="expires" value="<s:property value="user.passwordExpireTime"/>"></p>
<p><button>Save</button></p>
</form>
<h2>Picture</h2>
<form method="post" action="profile.do?act=upload" enctype="multipart/form-data" target="picture">
<input type="file" name="userPicture" accept="image/*"> <button>Upload</button></form>
<iframe name="picture" style="border:0;height:2em"></iframe>
<h2>E-mail addresses</h2>
<ul id="emails"></ul>
<p><input id="email" type="email"> <button onclick="email('add', document.getElementById('email').value)">Add</button> <span id="emailResult"></span></p>
<h2>Password</h2>
<form id="password" onsubmit="return changePassword(this)">
<p><input type="password" placeholder="old"> <input type="password" placeholder="new"> <input type="password" placeholder="again"> <button>Change</button> <span id="passwordResult"></span></p>
</form>
<script>
function email(act, address, id) {
  getJSON('profile.do?act=email&do=' + act + '&email=' + encodeURIComponent(address) + '&id=' + (id || ''), function (r) {
    document.getElementById('emailResult').textContent = r.emailResult.succeed == 'true' ? 'done' : 'failed ' + (r.emailResult.error || '');
    emails();
  });
}
function emails() {
  getJSON('profile.do?act=email&do=emails', function (r) {
    var ul = document.getElementById('emails');
    ul.innerHTML = '';
    (r.userEmails || []).forEach(function (e, i) {
      var li = ul.appendChild(document.createElement('li'));
      li.appendChild(document.createTextNode(e.email + (i == 0 ? ' (primary) ' : ' ')));
      [['primary', 'make primary'], ['validation', 'send validation mail'], ['delete', 'delete']].forEach(function (a) {
        var b = li.appendChild(document.createElement('button'));
        b.textContent = a[1];
        b.onclick = function () { email(a[0], e.email, e.ID); };
      });
    });
  });
}
function changePassword(form) {
  var body = new URLSearchParams({ act: 'password' });
  for (var i = 0; i < 3; i++) body.append('passwords', form.elements[i].value ? md5(form.elements[i].value) : '');
  fetch('profile.do', { method: 'POST', credentials: 'same-origin', body: body }).then(function (r) { return r.json(); }).then(function (r) {
    document.getElementById('passwordResult').textContent = r.changePasswordResult.succeed == 'true' ? 'changed' : r.changePasswordResult.error;
  });
  return false;
}
emails();
var expires = +document.getElementById('expires').value;
if (expires > 0) {
  document.querySelector('[name=expireDateMode][value="1"]').checked = true;
  document.querySelector('[name=expiredDate]').value = new Date(expires).toISOString().slice(0, 10);
}
</script></body></html>
