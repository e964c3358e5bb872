package org.valnorex.socle.cas.validation.view;

import java.util.List;
import java.util.Map;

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

/**
 * Image de la réponse pour le cas d'accès aux services CNS.
 *
 * TODO : regarder la possibilité d'avoir une configuration initiale (par
 * exemple dans un .properties) : type de service => services associés
 *
 * @see AbstractCasView
 */
public class CasCnsServiceSuccessView extends AbstractCasView {

    /**
     * Holds a CAS service validation success view that writes a hand-built XML response for CNS
     * services. Per-request state lives in instance fields, so the shared instance renders one
     * request at a time.
     */
    public static final Logger LOGGER = Logger.getLogger(CasCnsServiceSuccessView.class);

    private Assertion assertion;
    private Map attributes;

    /**
     * @see EleveBusiness
     */
    private EleveBusiness eleveBusiness = null;

    /**
     * @see PersonneBusiness
     */
    private PersonneBusiness personneBusiness = null;

    /**
     * @see EtablissementBusiness
     */
    private EtablissementBusiness etablissementBusiness = null;

    /**
     * @see org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness
     */
    private DroitGroupePortailBusiness droitGroupePortailBusiness = null;

    private String codePorteur;
    private String userType;
    private Long userId;

    PersonneDto userDto = null;
    private String codeRneEnt;
    private String profilEnt;
    private Long etabIdEnt;

    /**
     * Render text/xml
     */
    @Override
    protected synchronized void renderMergedOutputModel(Map model,
                                           HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {

        // The model is kept so initEtabUser and initProfilEnt can read the optional "codeRneEnt"
        // and "profilEnt" entries.
        this.attributes = model;

        // ne pas réutiliser l'utilisateur ni l'établissement d'une requête précédente
        this.userDto = null;
        this.etabIdEnt = null;

        // The porteur code from the request is passed to the person lookup, so the same user id
        // may resolve differently per porteur.
        this.codePorteur = Requestutils.getPorteurFromRequest(request);

        // todo configurer l'injection des classes en fonction du type d'accès
        // par exemple broadocDroitGroupePortailBusiness
        this.personneBusiness =
                (PersonneBusiness) SpringFactory.getInstance()
                        .getClassPathXmlApplicationContext().getBean("personneBusiness");

        this.droitGroupePortailBusiness =
                (DroitGroupePortailBusiness) SpringFactory.getInstance()
                        .getClassPathXmlApplicationContext().getBean("droitGroupePortailBusiness");

        this.etablissementBusiness =
                (EtablissementBusiness) SpringFactory.getInstance()
                        .getClassPathXmlApplicationContext().getBean("etablissementBusiness");

        this.eleveBusiness =
                (EleveBusiness) SpringFactory.getInstance()
                        .getClassPathXmlApplicationContext().getBean("eleveBusiness");

        // The last chained authentication is taken as the current user, so with chained logins the
        // most recent principal wins.
        this.assertion = getAssertionFrom(model);
        int sizeList = assertion.getChainedAuthentications().size();

        // l'id de l'utilisateur est préfixé par son type (ex: 'UT053')
        this.userType = assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId().substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        // A principal id such as "UT053" splits into type "UT" and id 53. An id shorter than two
        // characters, or a non-numeric tail, throws here before any output is written.
        this.userId = new Long(assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE));

        // le dto n'est rempli que pour les types d'utilisateur UT et AL
        if (this.userType.equals("UT") || this.userType.equals("AL")) {
            // For any other type, userDto stays null and the response body is an empty string.
            initUserDto();
        }

        response.setContentType("text/xml; charset=UTF-8");

        //todo créer la réponse par les builders CXF.
        //On pourra alors envisager d'utiliser JiBX pour les Dto et passer les classes de réponse en .class
        String reponseCas = "";

        // All XML is written only when a qualifying user was found. Otherwise an empty body is
        // printed with the text/xml content type.
        if (this.userDto != null) {

            // initEtabUser must run before initProfilEnt, because the profile tests are scoped to
            // etabIdEnt, which that call sets.
            initEtabUser();
            initProfilEnt();

            reponseCas = "<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n" +
                    "   <cas:authenticationSuccess>\n" +
                    "       <cas:uid>" + this.userId + "</cas:uid>\n" +
                    "       <cas:ENTPersonStructRattachRNE>" + this.codeRneEnt + "</cas:ENTPersonStructRattachRNE>\n";

            // Only students get class data. When the student has classes, only the first class
            // code fills both elements, formatted as "etabId$code", for example "12$3A".
            if (this.userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, this.etabIdEnt)) {
                List<ClasseDto> classeDtoList = this.eleveBusiness
                        .getClasseDtoListParEleveIdEtablissementId(this.userId,
                                this.etabIdEnt);

                if (classeDtoList.size() > 0) {
                    reponseCas += "        <cas:ENTEleveNivFormation>" + classeDtoList.get(0).getCode() + "</cas:ENTEleveNivFormation>\n";

                    reponseCas += "        <cas:ENTEleveClasses>" + this.etabIdEnt + "$" +
                            classeDtoList.get(0).getCode() + "</cas:ENTEleveClasses>\n";

                } else {
                    // When a student has no class, both class elements are omitted entirely rather
                    // than left empty as for non-students.
                    log.error("profil eleve sans classe");
                }

            } else {
                reponseCas += "        <cas:ENTEleveNivFormation></cas:ENTEleveNivFormation>\n";
                reponseCas += "        <cas:ENTEleveClasses></cas:ENTEleveClasses>\n";
            }

            reponseCas += "        <cas:ENTPersonProfils>" + this.profilEnt + "</cas:ENTPersonProfils>\n" +
                    "    </cas:authenticationSuccess>\n" +
                    "</cas:serviceResponse>";

        }

        log.debug(reponseCas);

        response.getWriter().print(reponseCas);
    }

    /**
     * @throws org.valnorex.socle.core.business.exception.ServiceTechniqueException
     *
     * @throws org.valnorex.socle.core.business.exception.ServiceFonctionnelleException
     *
     */
    private void initEtabUser() throws ServiceTechniqueException, ServiceFonctionnelleException {

        // récupération du uai associé à la base de l'url du service
        // (configuration à positionner dans le cas..)
        String codeRne = (String) this.attributes.get(ConstantesCasServer.MODEL_RNE_ENT);

        // le numéro étant renseigné, l'utilisateur doit bien être associé à cet
        // établissement
        if (codeRne != null) {
            // When codeRneEnt comes from the model, it is echoed in the response even if no
            // matching establishment is found below. In that case etabIdEnt stays null.
            this.codeRneEnt = codeRne;

            // récupérer les établissements de l'utilisateur pour cet uai
            List<EtablissementDto> etabDtoList =
                    this.droitGroupePortailBusiness
                            .getEtablissementDtoListParUtilisateurId(
                                    this.userId, this.userType,
                                    codeRne);

            // récupérer l'établissement identifié par l'uai
            for (EtablissementDto etablissementDto : etabDtoList) {
                // If several entries share the UAI, the last one in the list wins.
                if (etablissementDto.getUai().equals(codeRne)) {
                    this.etabIdEnt = etablissementDto.getEtablissementId();
                }
            }
        } else {
            // si codeRneEnt non renseigné,
            // gestion multi établissement inexistante
            // todo: à remettre à jour lors de la gestion multi bcdi
            log.warn("ATTENTION - PAS de Gestion multi \ufffdtablissement. Dangereux pour les services externes. OK pour les services ENT.");

            // Without a configured UAI, the user's main establishment is used.
            Long etabId = this.userDto.getEtablissementDto().getEtablissementId();

            EtablissementDto etab = this.etablissementBusiness.getEtablissementDto(etabId);

            this.codeRneEnt = etab.getUai();
            this.etabIdEnt = etab.getEtablissementId();
        }
    }

    /**
     * Sets profilEnt from the model when present. Otherwise it is derived in the order student,
     * parent, teacher, staff or admin, guest. The first match wins, so a user who is both student
     * and parent gets "National_1".
     */
    private void initProfilEnt() {
        // le profil peut être renseigné dans les attributes
        Object profil = this.attributes.get(ConstantesCasServer.MODEL_PROFIL_ENT);

        // A model value of a type other than String throws ClassCastException here.
        if (profil != null) {
            this.profilEnt = (String) profil;
            // dans le cas où le type du porteur peut définir directement le profil

        } else {
            // sinon, déterminer le profil à partir des informations de l'utilisateur

            // tous les traitements sont réalisés dans le contexte de l'établissement
            // identifié par etabIdEnt

            if (this.userDto != null) {
                if (this.userDto.isProfilEtab(
                        ProfilEnum.PROFIL_ELEVE,
                        this.etabIdEnt)) {
                    this.profilEnt = CasEntServiceSuccessProfile.ELEVE;
                } else if (this.userDto.isProfilEtab(
                        ProfilEnum.PROFIL_PARENT,
                        this.etabIdEnt)) {
                    this.profilEnt = CasEntServiceSuccessProfile.PARENT;
                } else if (this.userDto.isProfilEtab(
                        ProfilEnum.PROFIL_ENSEIGNANT,
                        this.etabIdEnt)) {
                    this.profilEnt = CasEntServiceSuccessProfile.ENSEIGNANT;
                } else if (this.userDto.isProfilEtab(
                        ProfilEnum.PROFIL_PERSONNEL,
                        this.etabIdEnt) ||
                        this.userDto.isProfilEtab(
                                ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR,
                                this.etabIdEnt)) {
                    this.profilEnt = CasEntServiceSuccessProfile.PERSONNEL;
                } else if (this.userDto.isProfilEtab(
                        ProfilEnum.PROFIL_INVITE,
                        this.etabIdEnt)) {
                    this.profilEnt = CasEntServiceSuccessProfile.INVITE;
                }
                else {
                    // When no profile matches, an empty string is used, so the element is written
                    // empty rather than containing "null".
                    profilEnt = "";
                }
            }
        }
    }

    /**
     * Créer le UserDto si le type de l'utilisateur l'impose (en fonction du porteur)
     */
    private void initUserDto() {

        // Every failure, including a null result, is logged and swallowed, which leaves userDto
        // null so the response is empty.
        try {
            PersonneDto personneDto = this.personneBusiness
                    .getPersonneDto(
                            this.userId,
                            this.codePorteur);

            // si l'utilisateur a un profil correspondant, le stocker dans
            // userDto
            // todo s'assurer que l'hypothèse est juste !!
            if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE) ||
                    personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) ||
                    personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
                // Only users with a student, teacher or staff profile in some establishment are
                // kept. Parents, guests and admins without one of these profiles get an empty
                // response.
                this.userDto = personneDto;
            }
        } catch (Exception e) {
            LOGGER.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
        }

    }



}
