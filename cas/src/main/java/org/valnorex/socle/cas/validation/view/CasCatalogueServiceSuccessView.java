/*
 * Writes the XML body of a successful CAS ticket validation for a catalogue service. The user
 * comes from the last chained authentication, whose principal id is split into a type prefix and a
 * numeric id. For types "UT" and "AL" the person is loaded, and kept only with a pupil, teacher,
 * staff or guest profile in some establishment. User, uid and proxy elements are written through
 * inherited helpers for every caller. The establishment UAI, profile and class elements are added
 * only for a kept person, scoped to the establishment chosen by initEtabUser.
 */
package org.valnorex.socle.cas.validation.view;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.validation.Assertion;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.web.view.AbstractCasEntServiceSuccessView;

public class CasCatalogueServiceSuccessView
    extends AbstractCasEntServiceSuccessView {


  /**
   * Récupération de l'utilisateur via l'API Annuaire
   * @param userId Long
   * @param codePorteur String
   */
  private PersonneDto initUserDto(
      Long userId,
      String codePorteur) {
    // Any failure is logged and yields null. This includes a null result from getPersonneDto,
    // which makes the profile check throw. A person without one of the four profiles also yields
    // null.
    try {
      PersonneDto personneDto =
          personneBusiness.getPersonneDto(userId, codePorteur);
      if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE) ||
          personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) ||
          personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL) ||
          personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE)
        ) {
        return personneDto;
      }
    } catch (Exception e) {
      log.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur",e);
    }

    return null;
  }

  protected void renderMergedOutputModel(
      Map model, HttpServletRequest request, HttpServletResponse response
  ) throws Exception {

    log.info("CAS CATALOGUE SERVICE SUCCESS VIEW | PROXY RESPONSE");

    String codePorteur = Requestutils.getPorteurFromRequest(request);

    // Runs before initUserDto and the class lookups below, which use the inherited business
    // fields.
    initBusiness();

    Assertion assertion = getAssertionFrom(model);

    // The last chained authentication is the one read; an empty chain would make the index -1 and
    // throw.
    int sizeList = assertion.getChainedAuthentications().size();

    String userType =
        assertion.getChainedAuthentications()
            .get(sizeList - 1)
            .getPrincipal()
            .getId()
            .substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);

    Long userId =
        new Long(assertion.getChainedAuthentications()
            .get(sizeList - 1)
            .getPrincipal()
            .getId()
            .substring(ConstantesCasServer.LONGUEUR_USERTYPE)
        );

    pgtIou = (String) model.get("pgtIou");

    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | userType [" +userType+ "] ");
    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | userId [" +userId+ "] ");
    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | pgtIou [" +pgtIou+ "] ");

    PersonneDto userDto = null;
    // Other user types leave userDto null, so only the common elements are written.
    if (userType.equals("UT") || userType.equals("AL")) {
      userDto = initUserDto(userId,codePorteur);
    }

    response.setContentType("text/xml; charset=UTF-8");

    StringBuilder reponseCas = new StringBuilder();

    addBeginReponse(reponseCas);

    addUser(reponseCas, userType, userId);

    addUID(reponseCas, userId);

    addPgtAndProxies(reponseCas, sizeList, assertion);

    if (userDto != null) {

      /*
       * récupération de l'établissement où le profil est pertinent
       */
      EtablissementDto etablissementDto =
          initEtabUser(userType, userId, codePorteur, userDto, model);

      Long etabIdEnt = etablissementDto.getEtablissementId();

      /* --- Initialisation profil --- */
      String profilEnt = initProfilEnt(userDto, model, etabIdEnt);

      // The establishment-scoped profile is converted by convertionProfilSdet before being written
      // as ENTPersonProfils.
      String profilSdet = convertionProfilSdet(profilEnt);

      /**
       * ---------------
       * Classes Eleve
       * ---------------
       **/
      if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {

        List<ClasseDto> classeDtoList =
            eleveBusiness.getClasseDtoListParEleveIdEtablissementId(
                userId, etabIdEnt
            );

        // Only the first class is used, written as establishment id, "$", class code, so
        // establishment 42 and class "3A" give "42$3A". The same code also fills
        // ENTEleveNivFormation.
        if (classeDtoList.size() > 0) {

          reponseCas.append("        <cas:ENTEleveClasses>" + etabIdEnt + "$"
              + classeDtoList.get(0).getCode()
              + "</cas:ENTEleveClasses>\n");

          reponseCas.append("        <cas:ENTEleveNivFormation>"
              + classeDtoList.get(0).getCode()
              + "</cas:ENTEleveNivFormation>\n");
        } else {
          log.error("profil eleve sans classe");
        }
      }

      reponseCas.append("        <cas:ENTPersonStructRattachRNE>"
          + etablissementDto.getUai()
          + "</cas:ENTPersonStructRattachRNE>\n");

      reponseCas.append("        <cas:ENTPersonProfils>" + profilSdet
          + "</cas:ENTPersonProfils>\n");

      /*
       * Classes enseignants
       */
      if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {

        // Teacher classes are looked up by the establishment UAI, unlike pupil classes, which use
        // its id. Each class gives its own ENTAuxEnsClasses element.
        List<ClasseDto> classesParEnseignant =
            persEducNatBusiness.getClassesParEnseignant(
                userId, etablissementDto.getUai()
            );

        if (classesParEnseignant.size() > 0) {

          for (ClasseDto classeDto : classesParEnseignant) {

            reponseCas.append("        <cas:ENTAuxEnsClasses>" + etabIdEnt + "$"
                + classeDto.getCode()
                + "</cas:ENTAuxEnsClasses>\n");
          }

        } else {

          log.info("CAS CATALOGUE SERVICE SUCCESS VIEW | aucune classe trouvee");
        }

      }
    }

    // The closing part is appended for every caller, and the whole body is logged at debug level
    // then written in a single print.
    addEndReponse(reponseCas);

    log.debug(reponseCas.toString());
    response.getWriter().print(reponseCas.toString());
  }

}
