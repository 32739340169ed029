<%@ include file="head.jspf" %>
<h1>Tickets</h1>
<p><select id="view" onchange="load(1)"><option value="">all</option><option>open</option><option>pending</option><option>resolved</option><option>closed</option></select>
<a href="ticket.do?act=create">New ticket</a></p>
<table><thead><tr><th onclick="sort('id')">#</th><th onclick="sort('subject')">Subject</th><th onclick="sort('status')">Status</th><th>Created</th></tr></thead>
<tbody id="rows"></tbody></table>
<p><button onclick="load(grid.page - 1)">&lt;</button> page <span id="page"></span> of <span id="total"></span> (<span id="records"></span> tickets) <button onclick="load(grid.page + 1)">&gt;</button></p>
<script>
var grid = { page: 1, total: 1 }, sidx = '', sord = 'desc';
function sort(field) { sord = sidx == field && sord == 'asc' ? 'desc' : 'asc'; sidx = field; load(1); }
function load(page) {
  if (page < 1 || page > Math.max(grid.total, 1)) return;
  getJSON('ticket.do?act=grid&rows=10&page=' + page + '&view=' + document.getElementById('view').value + '&sidx=' + sidx + '&sord=' + sord, function (g) {
    grid = g;
    var body = document.getElementById('rows');
    body.innerHTML = '';
    (g.tickets || []).forEach(function (t) {
      var tr = body.insertRow(), a = document.createElement('a');
      tr.insertCell().textContent = t.ID;
      a.href = 'ticket.do?act=view&tid=' + t.ID; a.textContent = t.subject;
      tr.insertCell().appendChild(a);
      tr.insertCell().textContent = t.status ? t.status.name : '';
      tr.insertCell().textContent = (t.createDate || '').replace('T', ' ');
    });
    ['page', 'total', 'records'].forEach(function (k) { document.getElementById(k).textContent = g[k]; });
  });
}
load(1);
</script></body></html>
