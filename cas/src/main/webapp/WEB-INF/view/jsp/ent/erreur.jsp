<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>Erreur</title></head><body>
<h1>Connexion impossible</h1>
<p>Votre compte n'a pas pu être vérifié. Reconnectez-vous plus tard ou contactez votre administrateur.</p>
</body></html>
