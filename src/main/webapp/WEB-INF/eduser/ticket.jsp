<%@ include file="head.jspf" %>
<h1>#<s:property value="ticket.ID"/> <s:property value="ticket.subject"/></h1>
<p>Status: <s:property value="ticket.status.name"/> &middot; created <s:date name="ticket.createDate" format="yyyy-MM-dd HH:mm"/> by <s:property value="ticket.creator.name"/>
&middot; assigned to <s:property value="ticket.assignees"/></p>
<div><s:property value="ticket.description" escapeHtml="false"/></div>
<ul><s:iterator value="ticket.attaches"><li><s:property value="displayName"/></li></s:iterator></ul>
<p><a href="ticket.do?act=comment&amp;tid=${tid}">Comment</a> &middot; <a href="ticket.do?act=view&amp;tid=${tid}&amp;oper=resolve">Resolve</a></p>
<h2>Comments</h2>
<s:iterator value="ticketComments"><div class="comment"><p><b><s:property value="commenter.name"/></b> <s:date name="date" format="yyyy-MM-dd HH:mm"/></p>
<div><s:property value="content" escapeHtml="false"/></div><ul><s:iterator value="attaches"><li><s:property value="displayName"/></li></s:iterator></ul></div></s:iterator>
</body></html>
