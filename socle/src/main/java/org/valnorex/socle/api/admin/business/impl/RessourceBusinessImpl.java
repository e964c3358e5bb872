package org.valnorex.socle.api.admin.business.impl;

import org.valnorex.socle.api.admin.business.RessourceBusiness;

/** Ressources de l'administration : aucun service n'est appele. */
public class RessourceBusinessImpl implements RessourceBusiness {
}
