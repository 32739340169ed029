<%@ include file="head.jspf" %>
<h1>Welcome, ${sessionScope.USER_NAME}</h1>
<p><a href="ticket.do">Your tickets</a> &middot; <a href="ticket.do?act=create">Ask for help (new ticket)</a> &middot; <a href="profile.do">Your profile</a></p>
</body></html>
