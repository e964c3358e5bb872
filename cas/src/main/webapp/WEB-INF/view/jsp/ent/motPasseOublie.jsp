<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Mot de passe oublié</title></head><body>
<h1>Mot de passe oublié</h1>
<p>Un nouveau mot de passe vous sera envoyé par courriel.</p>
<form:form method="post" action="login" commandName="passwordForgottenForm">
  <form:errors path="*" element="div" />
  <p><label for="login">Identifiant</label> <form:input path="login" id="login" /></p>
  <p><label for="courriel">Courriel</label> <form:input path="courriel" id="courriel" /></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Envoyer" />
</form:form>
<p><a href="login?lt=${flowExecutionKey}&amp;_eventId=login">Retour à la connexion</a></p>
</body></html>
