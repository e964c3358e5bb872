package org.valnorex.socle.api.admin.business;

/** Ressources de l'administration (aucun service appele). */
public interface RessourceBusiness {
}
