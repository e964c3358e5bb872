/*
 * Writes the XML body of a successful CAS ticket validation for CNS resource services, adding the
 * service and code values found in the service URL. The model, assertion, user, establishment,
 * profile and business beans are instance fields shared by initUserDto, initEtabUser,
 * initProfilEnt and generateReponse, which is why the rendering method is synchronized. A person
 * is loaded only for types "UT" and "AL", and kept only with a pupil, teacher or staff profile.
 * For a kept person the order is initEtabUser, then initProfilEnt, then generateReponse, since the
 * later steps read etabIdEnt and codeRneEnt. Otherwise the body is empty.
 */
package org.valnorex.socle.cas.validation.view;

import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.AbstractCasView;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.cas.util.CasEntServiceSuccessProfile;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

public class CasCnsRessourcesSuccessView extends AbstractCasView {

  public static final Logger LOGGER = Logger.getLogger(CasCnsRessourcesSuccessView.class);

  private Assertion assertion;


  /**
   * The validation model of the current call, read by initEtabUser and initProfilEnt for the
   * establishment code and profile overrides.
   */
  private Map attributes;

  private EleveBusiness eleveBusiness = null;
  private PersonneBusiness personneBusiness = null;
  private EtablissementBusiness etablissementBusiness = null;

  private DroitGroupePortailBusiness droitGroupePortailBusiness = null;

  private String codePorteur;

  private String userType;

  private Long userId;

  /**
   * Set by initUserDto only for a retained person; generateReponse and the init methods read it.
   */
  PersonneDto userDto = null;

  private String codeRneEnt;

  private String profilEnt;

  private Long etabIdEnt;

  // une requête à la fois : l'état de la requête est dans les champs de l'instance partagée
  protected synchronized void renderMergedOutputModel(Map model, HttpServletRequest request, HttpServletResponse response)
    throws Exception {

    attributes = model;
    // ne pas réutiliser l'utilisateur ni l'établissement d'une requête précédente
    userDto = null;
    etabIdEnt = null;
    codePorteur = Requestutils.getPorteurFromRequest(request);

    // All four beans are fetched from the Spring context again on every call and stored in fields
    // read by the init methods and generateReponse.
    personneBusiness = (PersonneBusiness) SpringFactory.getInstance()
        .getClassPathXmlApplicationContext()
        .getBean("personneBusiness");

    droitGroupePortailBusiness = (DroitGroupePortailBusiness) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean(
      "droitGroupePortailBusiness");

    etablissementBusiness = (EtablissementBusiness) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean(
      "etablissementBusiness");

    eleveBusiness = (EleveBusiness) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean(
      "eleveBusiness");

    assertion = getAssertionFrom(model);

    int sizeList = assertion.getChainedAuthentications().size();

    userType = assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId().substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);

    // The remainder after the prefix becomes the Long id, throwing NumberFormatException if it is
    // not numeric.
    userId = new Long(assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE));

    // For other user types userDto stays null, and the response is empty.
    if (userType.equals("UT") || userType.equals("AL")) {
      initUserDto();
    }

    response.setContentType("text/xml; charset=UTF-8");

    String serviceCNS = "";
    String codeServiceCNS = "";

    // on récupère les paramètres du paramètre "service"
    String serviceUrlStr = request.getParameter("service");
    LOGGER.debug("serviceUrlStr : " + serviceUrlStr);
    // A missing or empty service parameter leaves serviceCNS and codeServiceCNS as empty strings,
    // which are then written as empty elements.
    if (serviceUrlStr != null && !"".equals(serviceUrlStr)) {
      // on sépare la fin de l'url après le ?
      int index = serviceUrlStr.indexOf("?");
      // Only the text after the first "?" is parsed, and values are taken as written without URL
      // decoding. For "x?service=abc&code=12", serviceCNS becomes "abc" and codeServiceCNS becomes
      // "12".
      if (index > -1) {
        String queryStringStr = serviceUrlStr.substring(index + 1);
        LOGGER.debug("queryStringStr : " + queryStringStr);
        // on tokenize sur les &
        StringTokenizer queryStringTokenizer = new StringTokenizer(queryStringStr, "&");
        String paramStr = "";

        while (queryStringTokenizer.hasMoreTokens()) {
          // on tokenize sur les =
          StringTokenizer paramValueTokenizer = new StringTokenizer(queryStringTokenizer.nextToken(), "=");
          // Pairs without exactly two tokens are skipped, so "code=" or "a=b=c" change nothing,
          // and a repeated name keeps its last value.
          if (paramValueTokenizer.countTokens() == 2) {
            paramStr = paramValueTokenizer.nextToken();
            if ("service".equals(paramStr)) {
              serviceCNS = paramValueTokenizer.nextToken();
              LOGGER.debug("serviceCNS : " + serviceCNS);
            } else if ("code".equals(paramStr)) {
              codeServiceCNS = paramValueTokenizer.nextToken();
              LOGGER.debug("codeServiceCNS : " + codeServiceCNS);
            }
          }

        }
      }
    }

    String reponseCas = "";

    // sans utilisateur retenu, la réponse est vide (comme pour les services CNS)
    if (userDto != null) {
      initEtabUser();

      initProfilEnt();

      reponseCas = generateReponse(serviceCNS, codeServiceCNS);
    }
    LOGGER.debug("reponseCas : " + reponseCas);
    response.getWriter().print(reponseCas);
  }

  private String generateReponse(String serviceCNS, String codeServiceCNS)
    throws ServiceTechniqueException, ServiceFonctionnelleException {
    // The uid is the numeric id without its type prefix. codeRneEnt and profilEnt are written as
    // initEtabUser and initProfilEnt left them; only the CNS service and code values pass through
    // escapeXml.
    String reponseCas = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n" +
      "   <cas:authenticationSuccess>\n" +
      "       <cas:uid>" + userId + "</cas:uid>\n" +
      "       <cas:ENTPersonStructRattachRNE>" + codeRneEnt + "</cas:ENTPersonStructRattachRNE>\n";

    // A pupil gets the first class code twice, as level and as "etabId$code" (42 and "3A" give
    // "42$3A"). A pupil without a class gets neither element, and a non-pupil gets both empty.
    if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
      List<ClasseDto> classeDtoList = eleveBusiness.getClasseDtoListParEleveIdEtablissementId(userId, etabIdEnt);
      if (classeDtoList.size() > 0) {
        reponseCas = reponseCas + "        <cas:ENTEleveNivFormation>" + classeDtoList.get(0).getCode() +
          "</cas:ENTEleveNivFormation>\n";

        reponseCas = reponseCas + "        <cas:ENTEleveClasses>" + etabIdEnt + "$" + classeDtoList.get(0).getCode()
          + "</cas:ENTEleveClasses>\n";
      } else {
        log.error("profil eleve sans classe");
      }
    } else {
      reponseCas += "        <cas:ENTEleveNivFormation></cas:ENTEleveNivFormation>\n";
      reponseCas += "        <cas:ENTEleveClasses></cas:ENTEleveClasses>\n";
    }

    reponseCas += "        <cas:ENTPersonProfils>" + profilEnt + "</cas:ENTPersonProfils>\n";

    reponseCas += "        <cns:SERVICE>" + escapeXml(serviceCNS) + "</cns:SERVICE>\n" +
      "        <cns:CODE>" + escapeXml(codeServiceCNS) + "</cns:CODE>\n" +
      "    </cas:authenticationSuccess>\n" +
      "</cas:serviceResponse>";
    return reponseCas;
  }

  /**
   * Replaces the five XML special characters with their entities and copies every other character,
   * so "a&b<c" becomes "a&amp;b&lt;c"; an empty string stays empty.
   */
  private static String escapeXml(String value) {
    StringBuilder sb = new StringBuilder(value.length());
    for (char c : value.toCharArray()) {
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&apos;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Sets codeRneEnt and etabIdEnt from the establishment code in the model when present, otherwise
   * from the establishment attached to the person.
   */
  private void initEtabUser()
    throws ServiceTechniqueException, ServiceFonctionnelleException {

    //codeRne de rattachement de l'entité
    String codeRne = (String) attributes.get(ConstantesCasServer.MODEL_RNE_ENT);

    // With an explicit code, etabIdEnt is set only if an establishment with that UAI is found; if
    // none matches it stays null.
    if (codeRne != null) {

      codeRneEnt = codeRne;

      List<EtablissementDto> etabDtoList = droitGroupePortailBusiness.getEtablissementDtoListParUtilisateurId(
        userId, userType, codeRne
      );

      // When several listed establishments share the code, the last one wins.
      for (EtablissementDto etablissementDto : etabDtoList) {

        if (etablissementDto.getUai().equals(codeRne)) {

          etabIdEnt = etablissementDto.getEtablissementId();
        }
      }

    } else {
      /*
       * ouille c'est dangereux ça
       */
      log.warn(
        "ATTENTION - PAS de Gestion multi \ufffdtablissement. Dangereux pour les services externes. OK pour les services ENT."
      );

      // The person's establishment is reloaded by id so that its UAI can be read.
      Long etabId = userDto.getEtablissementDto().getEtablissementId();

      EtablissementDto etab = etablissementBusiness.getEtablissementDto(etabId);

      codeRneEnt = etab.getUai();

      etabIdEnt = etab.getEtablissementId();
    }

  }

  /**
   * A profile given in the model is used as is. Otherwise the first match in the chosen
   * establishment is used, checked in the order pupil, parent, teacher, staff or administrator,
   * then guest, with "" when none matches.
   */
  private void initProfilEnt() {

    Object profil = attributes.get(ConstantesCasServer.MODEL_PROFIL_ENT);

    if (profil != null) {

      profilEnt = (String) profil;
    } else {

      // Only called with a userDto.
      if (userDto != null) {

        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
          profilEnt = CasEntServiceSuccessProfile.ELEVE;
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etabIdEnt)) {
          profilEnt = CasEntServiceSuccessProfile.PARENT;
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {
          profilEnt = CasEntServiceSuccessProfile.ENSEIGNANT;
        } else if (userDto.isProfilEtab(
          ProfilEnum.PROFIL_PERSONNEL, etabIdEnt
        ) || userDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, etabIdEnt)
          ) {
          profilEnt = CasEntServiceSuccessProfile.PERSONNEL;
        } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_INVITE, etabIdEnt)) {
          profilEnt = CasEntServiceSuccessProfile.INVITE;
        } else {
          profilEnt = "";
        }
      }
    }
  }

  /**
   * Loads the person for the current id and porteur; guests are not retained here. Any failure,
   * including a null result making the profile check throw, is logged and leaves userDto null, so
   * the body stays empty.
   */
  private void initUserDto() {

    try {
      PersonneDto personneDto = personneBusiness.getPersonneDto(userId, codePorteur);

      if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE) ||
        personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) ||
        personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)
        ) {
        userDto = personneDto;
      }

    } catch (Exception e) {
      LOGGER.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
    }
  }


}
