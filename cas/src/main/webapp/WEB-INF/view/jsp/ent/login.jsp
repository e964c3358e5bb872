<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Connexion</title></head><body>
<h1>Connexion à l'ENT</h1>
<form:form method="post" action="login" commandName="credentials">
  <form:errors path="*" element="div" />
  <p><label for="username">Identifiant</label> <form:input path="username" id="username" /></p>
  <p><label for="password">Mot de passe</label> <form:password path="password" id="password" /></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Se connecter" />
</form:form>
<p><a href="login?lt=${flowExecutionKey}&amp;_eventId=passwordForgotten">Mot de passe oublié ?</a></p>
</body></html>
