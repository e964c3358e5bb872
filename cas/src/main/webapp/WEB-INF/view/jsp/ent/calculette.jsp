<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ page import="org.valnorex.socle.cas.util.ConstantesCasServer" %>
<c:set var="maximum" value="<%= ConstantesCasServer.NB_IDENTIFICATION_KO %>" />
<html><head><title>Second mot de passe</title></head><body>
<h1>Second mot de passe</h1>
<p>Échecs d'identification : <span id="echecs">${calculetteUserValidation.nbIdentificationKo}</span> sur ${maximum}.</p>
<c:choose>
<c:when test="${calculetteUserValidation.nbIdentificationKo >= maximum}">
  <p id="bloque">Votre second mot de passe est bloqué : contactez votre administrateur.</p>
</c:when>
<c:otherwise>
<form:form method="post" commandName="credentials">
  <form:errors path="*" element="div" />
  <c:choose>
  <c:when test="${typeFormulaire == 'CALC'}">
    <p><input type="password" name="password" id="password" readonly="readonly" /></p>
    <p><c:forEach var="chiffre" begin="0" end="9"><input type="button" value="${chiffre}"
      onclick="document.getElementById('password').value += '${chiffre}'" /> </c:forEach>
      <input type="button" value="Effacer" onclick="document.getElementById('password').value = ''" /></p>
  </c:when>
  <c:otherwise>
    <p><label for="password">Mot de passe</label> <input type="password" name="password" id="password" /></p>
  </c:otherwise>
  </c:choose>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Valider" />
</form:form>
</c:otherwise>
</c:choose>
</body></html>
