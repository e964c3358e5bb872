<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Établissement</title></head><body>
<h1>Choix de l'établissement</h1>
<form:form method="post" commandName="deployForm">
  <form:errors path="*" element="div" />
  <p><label for="recherche">Rechercher un établissement</label> <input id="recherche" onkeyup="chercher(this.value)" /></p>
  <div id="resultats"></div>
  <p><label for="codeRne">Code RNE</label> <form:input path="codeRne" id="codeRne" /></p>
  <input type="hidden" name="lt" value="${flowExecutionKey}" />
  <input type="hidden" name="_eventId" value="submit" />
  <input type="submit" value="Valider" />
</form:form>
<script type="text/javascript">
function chercher(nom) {
  var requete = new XMLHttpRequest();
  requete.open('GET', 'ajaxDeploy?nomEtablissement=' + encodeURIComponent(nom));
  requete.onload = function () { document.getElementById('resultats').innerHTML = requete.responseText; };
  requete.send();
}
document.getElementById('resultats').onclick = function (e) {
  if (e.target.id) { document.getElementById('codeRne').value = e.target.id; }
};
</script>
</body></html>
