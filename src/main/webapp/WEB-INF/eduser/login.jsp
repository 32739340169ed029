<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><!DOCTYPE html>
<html><head><meta charset="UTF-8"><title>Help desk: log in</title><script src="portal.js"></script></head>
<body><h1>Log in</h1>
<%-- the customer (c, cid, d) given to this page goes on to LoginServlet; the password goes as its MD5 --%>
<form method="post" action="../login" onsubmit="this.action += location.search; this.user_password.value = md5(this.password.value); this.password.disabled = true">
<p><label>User name <input name="user_name" autofocus></label></p>
<p><label>Password <input type="password" name="password"></label><input type="hidden" name="user_password"></p>
<p><button>Log in</button></p>
</form></body></html>
