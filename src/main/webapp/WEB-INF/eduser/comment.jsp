<%@ include file="head.jspf" %>
<h1>Comment on ticket #${tid}</h1>
<form method="post" action="ticket.do">
<input type="hidden" name="act" value="comment"><input type="hidden" name="do" value="submit"><input type="hidden" name="ticketComment.ticketID" value="${tid}">
<p><textarea name="ticketComment.content" rows="8" cols="70"></textarea></p>
<%@ include file="attach.jspf" %>
<p><button>Send</button></p>
</form></body></html>
