<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Nouveau mot de passe</title></head><body>
<h1>Choisissez un nouveau mot de passe</h1>
<form:form method="post" commandName="renewPasswordForm">
  <form:errors path="*" element="div" />
  <p><label for="password">Mot de passe</label> <form:password path="password" id="password" /></p>
  <p><label for="confirmPassword">Confirmation</label> <form:password path="confirmPassword" id="confirmPassword" /></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Valider" />
</form:form>
</body></html>
