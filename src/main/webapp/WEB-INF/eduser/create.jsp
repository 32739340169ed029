<%@ include file="head.jspf" %>
<h1>New ticket</h1>
<form method="post" action="ticket.do" onsubmit="return submitTicket(this)">
<input type="hidden" name="act" value="create"><input type="hidden" name="do" value="submit"><input type="hidden" name="assigneesIds">
<p><label>Subject <input name="ticket.subject" size="60" value="<s:property value="ticket.subject"/>"></label></p>
<p><label>Category <select name="ticket.category.ID" id="category" onchange="subCategories()"></select></label>
<label>Sub-category <select name="ticket.subCategory.ID" id="subCategory"></select></label></p>
<p><textarea name="ticket.description" rows="8" cols="70"><s:property value="ticket.description"/></textarea></p>
<p>Assign to <span id="assignees"></span></p>
<%@ include file="attach.jspf" %>
<p><button>Send</button></p>
</form>
<script>
function options(select, list) {
  select.innerHTML = '';
  list.forEach(function (c) { select.add(new Option(c.category, c.ID > 0 ? c.ID : '')); });
}
getJSON('ticket.do?act=categories', function (r) { options(document.getElementById('category'), r.categories || []); });
function subCategories() {
  var id = document.getElementById('category').value;
  getJSON('ticket.do?act=sub_categories&categoryId=' + (id || -1), function (r) { options(document.getElementById('subCategory'), r.subCategories || []); });
}
getJSON('ticket.do?act=assignees', function (r) {
  (r.assignees || []).forEach(function (u) {
    var label = document.getElementById('assignees').appendChild(document.createElement('label'));
    label.innerHTML = '<input type="checkbox" value="' + u.id + '"> ';
    label.appendChild(document.createTextNode((u.displayName || u.name) + ' '));
  });
});
function submitTicket(form) {
  form.assigneesIds.value = Array.prototype.map.call(document.querySelectorAll('#assignees input:checked'), function (c) { return c.value; }).join(',');
  dropEmpty(form);
  return true;
}
</script></body></html>
