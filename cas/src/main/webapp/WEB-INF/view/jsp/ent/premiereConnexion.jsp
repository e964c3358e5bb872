<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Première connexion</title></head><body>
<h1>Première connexion</h1>
<form:form method="post" commandName="firstConnexionForm">
  <form:errors path="*" element="div" />
  <p><label for="password">Mot de passe</label> <form:password path="password" id="password" /></p>
  <p><label for="confirmPassword">Confirmation</label> <form:password path="confirmPassword" id="confirmPassword" /></p>
  <p><label for="courriel">Courriel</label> <form:input path="courriel" id="courriel" /></p>
  <p><label for="confirmCourriel">Confirmation</label> <form:input path="confirmCourriel" id="confirmCourriel" /></p>
  <p><label for="question">Question secrète</label> <form:input path="question" id="question" /></p>
  <p><label for="reponse">Réponse</label> <form:input path="reponse" id="reponse" /></p>
  <p><form:checkbox path="accept" id="accept" /> <label for="accept">J'accepte les conditions d'utilisation de l'ENT</label></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Valider" />
</form:form>
</body></html>
