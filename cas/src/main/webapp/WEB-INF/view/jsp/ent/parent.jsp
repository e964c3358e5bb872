<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Compte parent</title></head><body>
<h1>Activation du compte parent</h1>
<form:form method="post" commandName="parentFirstConnexionForm">
  <form:errors path="*" element="div" />
  <p><label for="nom">Nom</label> <form:input path="nom" id="nom" /></p>
  <p><label for="prenom">Prénom</label> <form:input path="prenom" id="prenom" /></p>
  <p><label for="courriel">Courriel</label> <form:input path="courriel" id="courriel" /></p>
  <p><label for="confirmCourriel">Confirmation</label> <form:input path="confirmCourriel" id="confirmCourriel" /></p>
  <p><label for="ville">Ville</label> <form:input path="ville" id="ville" /></p>
  <p><label for="codePostal">Code postal</label> <form:input path="codePostal" id="codePostal" /></p>
  <p><label for="telephoneDomicile">Téléphone domicile</label> <form:input path="telephoneDomicile" id="telephoneDomicile" /></p>
  <p><label for="telephonePortable">Téléphone portable</label> <form:input path="telephonePortable" id="telephonePortable" /></p>
  <p><label for="telephoneBureau">Téléphone bureau</label> <form:input path="telephoneBureau" id="telephoneBureau" /></p>
  <p><button type="submit" name="request" value="validInfosParent">Valider mes informations</button></p>
  <h2>Mes enfants</h2>
  <ul><c:forEach items="${parentFirstConnexionForm.idEnfants}" var="enfant">
    <li><c:out value="${enfant.prenom} ${enfant.nomUsage}" /></li>
  </c:forEach></ul>
  <p><label for="userIdEnfant">Code d'activation d'un enfant</label> <form:input path="userIdEnfant" id="userIdEnfant" />
    <button type="submit" name="request" value="addEnfant">Ajouter</button>
    <button type="submit" name="request" value="delEnfant">Retirer</button></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <p><button type="submit" name="request" value="validParent">Activer mon compte</button></p>
</form:form>
</body></html>
