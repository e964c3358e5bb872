<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Profil</title></head><body>
<h1>Choix du profil</h1>
<form:form method="post" commandName="adminSelectProfileForm">
  <form:errors path="*" element="div" />
  <form:hidden path="login" />
  <p>Se connecter avec le profil administrateur ?</p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" name="action" value="Oui" /> <input type="submit" name="action" value="Non" />
</form:form>
</body></html>
