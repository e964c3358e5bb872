<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<ul>
<c:forEach items="${etablissementList}" var="etablissement">
  <li id="${etablissement.uai}"><c:out value="${etablissement.uai}" /> <c:out value="${etablissement.nom}" /></li>
</c:forEach>
</ul>
