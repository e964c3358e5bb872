<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %><%@ taglib prefix="form" uri="http://www.springframework.org/tags/form" %>
<html><head><title>Mot de passe envoyé</title></head><body>
<h1>Mot de passe envoyé</h1>
<p>Un nouveau mot de passe a été envoyé à votre adresse de courriel. Vous devrez en choisir un autre à la connexion.</p>
<p><a href="login?lt=${flowExecutionKey}&amp;_eventId=login">Se connecter</a></p>
</body></html>
