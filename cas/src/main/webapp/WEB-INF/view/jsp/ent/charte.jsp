<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Charte</title></head><body>
<h1>Charte d'utilisation de l'ENT</h1>
<form:form method="post" commandName="charteConnexionForm">
  <form:errors path="*" element="div" />
  <p><form:checkbox path="accept" id="accept" /> <label for="accept">J'accepte les conditions d'utilisation de l'ENT</label></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Valider" />
</form:form>
</body></html>
