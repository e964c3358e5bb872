/*
 * Checks a user at construction time. The user id string starts with a type prefix of length
 * LONGUEUR_USERTYPE, which is dropped, and the rest is parsed as a Long. The business bean is then
 * fetched from the Spring context and the person is looked up by that id. The constructor must
 * call init before getUserInfos, because the lookup uses the bean that init sets.
 */
package org.valnorex.socle.cas.validation;

import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.utils.log.Logger;

/**
 * Traitement validation à l'accès de la calculette
 */
public class CalculetteUserValidation {

  public static final Logger LOGGER =
      Logger.getLogger(CalculetteUserValidation.class);

  private PersEducNatBusiness persEducNatBusiness;

  private Long userId = new Long(0);

  private boolean isValidUser = false;

  private int nbIdentificationKo = 0;


  public CalculetteUserValidation(String userId) {

    // A shorter id throws StringIndexOutOfBoundsException and a non-numeric remainder throws
    // NumberFormatException, so no object is built. For example, with a length of 2, "UT123" gives
    // 123.
    this.userId = new Long(userId.substring(ConstantesCasServer.LONGUEUR_USERTYPE));

    init();

    isValidUser = getUserInfos();
  }

  /**
   * Initialisation
   */
  private void init() {

    persEducNatBusiness = (PersEducNatBusiness) SpringFactory.getInstance()
        .getClassPathXmlApplicationContext()
        .getBean("persEducNatBusiness");

  }

  /**
   * Traitement pour contrôler l'utilisateur authentifié
   * @return boolean
   */
  private boolean getUserInfos() {

    PersEducNatDto persEducNatDto = null;

    try {

      persEducNatDto = persEducNatBusiness.getPersEducNatDtoParId(userId);

      if (persEducNatDto != null) {

        nbIdentificationKo = persEducNatDto.getNombreIdentificationKO();
      }

    } catch (Exception e) {

      LOGGER.error(String.format("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur (id : %s) ",
          userId) + e.getMessage());

      return false;
    }

    // Reached even when no person was found, so only a failing lookup makes the user invalid;
    // nbIdentificationKo then stays 0.
    return true;

  }


  public boolean isValidUser() {
    return isValidUser;
  }

  public void setValidUser(boolean isValidUser) {
    this.isValidUser = isValidUser;
  }

  public int getNbIdentificationKo() {
    return nbIdentificationKo;
  }

  public void setNbIdentificationKo(int nbIdentificationKo) {
    this.nbIdentificationKo = nbIdentificationKo;
  }
}
