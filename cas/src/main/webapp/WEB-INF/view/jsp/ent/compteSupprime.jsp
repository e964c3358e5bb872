<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<html><head><title>Compte supprimé</title></head><body>
<h1>Compte supprimé</h1>
<p>Votre compte a été supprimé : vous ne pouvez plus vous connecter à l'ENT.</p>
</body></html>
