package org.valnorex.socle.cas.web.view;

import java.util.List;
import java.util.Map;

import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.AbstractCasView;
import org.valnorex.socle.api.admin.business.RessourceBusiness;
import org.valnorex.socle.api.annuaire.business.AutreBusiness;
import org.valnorex.socle.api.annuaire.business.EleveBusiness;
import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.api.portail.business.DroitGroupePortailBusiness;
import org.valnorex.socle.api.portail.dto.GroupePortailDto;
import org.valnorex.socle.cas.util.CasEntServiceSuccessProfile;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Classe abstraite pour la construction des réponses CAS de succès de validation de service.
 *
 */
public abstract class AbstractCasEntServiceSuccessView extends AbstractCasView {

    /** AutreBusiness */
    private AutreBusiness autreBusiness = null;

    /** EleveBusiness */
    protected EleveBusiness eleveBusiness = null;

    /** PersEducNatBusiness */
    protected PersEducNatBusiness persEducNatBusiness = null;

    /** PersonneBusiness */
    protected PersonneBusiness personneBusiness = null;

    /** EtablissementBusiness */
    protected EtablissementBusiness etablissementBusiness = null;

    /** DroitGroupePortailBusiness */
    protected DroitGroupePortailBusiness droitGroupePortailBusiness = null;

    /** RessourceBusiness */
    protected RessourceBusiness ressourceBusiness = null;

    /** l'identifiant IOU du proxy granting ticket **/
    protected String pgtIou;



    /**
     * Ajoute dans le StringBuilder le début de la réponse du service
     *
     * @param reponseCas StringBuilder
     */
    protected void addBeginReponse(StringBuilder reponseCas) {
        // Opens two elements that only addEndReponse closes. Every response started here must end
        // with that call, or the XML is left unclosed.
        reponseCas.append("<cas:serviceResponse xmlns:cas='http://www.yale.edu/tp/cas'>\n");
        reponseCas.append("    <cas:authenticationSuccess>\n");
    }

    /**
     * Ajoute dans le StringBuilder l'utilisateur (Id)
     *
     * @param reponseCas StringBuilder
     * @param userId l'identifiant de l'utilisateur.
     */
    protected void addUser(StringBuilder reponseCas, Long userId) {
        // Values are concatenated without XML escaping, and a null id is written as the text
        // "null".
        reponseCas.append("        <cas:user>" + userId + "</cas:user>\n");
    }


    /**
     * Ajoute dans le StringBuilder l'utilisateur (Id) préfixé par son type
     *
     * @param reponseCas StringBuilder
     * @param userType le type (eleve, enseignant ...) de l'utilisateur.
     * @param userId l'identifiant de l'utilisateur.
     */
    protected void addUser(StringBuilder reponseCas, String userType, Long userId) {
        // The type is prefixed with no separator: "eleve" and 42 give "eleve42".
        reponseCas.append("        <cas:user>" + userType + userId + "</cas:user>\n");
    }

    /**
     * Ajoute dans le StringBuilder l'utilisateur (Id)
     *
     * @param reponseCas StringBuilder
     * @param userId l'identifiant de l'utilisateur.
     */
    protected void addUID(StringBuilder reponseCas, Long userId) {
        reponseCas.append("        <cas:uid>" + userId + "</cas:uid>\n");
    }

    /**
     * Ajoute dans le StringBuilder la fin de la réponse du service
     *
     * @param reponseCas StringBuilder
     */
    protected void addEndReponse(StringBuilder reponseCas) {
        reponseCas.append("    </cas:authenticationSuccess>\n");
        reponseCas.append("</cas:serviceResponse>\n");
    }

    /**
     * Ajoute dans le StringBuilder la liste des groupes propre à l'user.
     *
     * @param reponseCas StringBuilder
     * @param userType le type (eleve, enseignant ...) de l'utilisateur
     * @param userId l'identifiant de l'utilisateur.
     * @param codePorteur String le portail de l'utilisateur
     */
    protected void addGroupesUser(StringBuilder reponseCas, String userType, Long userId, String codePorteur) {
        // Liste des groupes
        reponseCas.append("        <cas:groupes>\n");
        // Any failure of the lookup is logged and swallowed, so the groupes element is always
        // closed. Groups appended before a failure stay in the response.
        try {
            List<GroupePortailDto> groupesList = droitGroupePortailBusiness.getGroupePortailDtoParUtilisateurId(userId, userType, codePorteur);
            for (GroupePortailDto groupePortailDto : groupesList) {
                reponseCas.append("            <cas:groupe>" + groupePortailDto.getGroupeId() + "</cas:groupe>\n");
            }
        } catch (Exception e) {
            log.error("Erreur lors de la g\ufffdn\ufffdration des groupes", e);
        }
        reponseCas.append("        </cas:groupes>\n");
    }


    /**
     * Ajoute dans le StringBuilder l'id sur un proxy et les id des proxy gérés
     * @param reponseCas StringBuilder
     * @param sizeList le nombre d'éléments dans la liste des proxyes
     * @param assertion l'objet assertion du CAS
     */
    protected void addPgtAndProxies(StringBuilder reponseCas, int sizeList, Assertion assertion) {
        // On ajoute le ProxyGranting ticket et la liste d'url si necessaire
        if (pgtIou != null) {
            // The proxyGrantingTicket element is written only when pgtIou is set, and is left out
            // otherwise.
            reponseCas.append("        <cas:proxyGrantingTicket>" + pgtIou + "</cas:proxyGrantingTicket>\n");
        } else {
            log.debug("pgtIou not found");
        }
        // The proxies element is emitted only when the chain holds more than one authentication.
        if (sizeList > 1) {
            reponseCas.append("        <cas:proxies>\n");
            for (int i = 0; i < (sizeList - 1); i++) {
                Authentication proxy = assertion.getChainedAuthentications().get(i);
                log.debug("proxy [" + proxy.getPrincipal().getId() + "]");
                reponseCas.append("            <cas:proxy>" + proxy.getPrincipal().getId() + "</cas:proxy>\n");
            }
            reponseCas.append("        </cas:proxies>\n");
        } else {
            log.debug("no proxy found");
        }

    }


    /**
     * Ajoute dans le StringBuilder le profil ENT de l'utilisateur
     * SDET
     * valeurs
     * – National_1: ENTEleve,
     * – National_2: ENTAuxPersRelEleve,
     * – National_3: ENTAuxEnseignant,
     * – National_4: ENTAuxPersInactif,
     * – National_5: ENTCollectivite,
     * – National_6: ENTAuxNonEnsEtab
     * – Autres valeurs : préciser pour chaque portail la liste des valeurs retenues pour le champs
     * @param reponseCas StringBuilder
     * @param profilEnt le profil ENT
     */
    protected void addProfilAttributes(StringBuilder reponseCas, String profilEnt) {
        // On ajoute le profil ENT
        reponseCas.append("        <cas:ENTPersonProfils>" + profilEnt + "</cas:ENTPersonProfils>\n");
    }

    /**
     * creer les object business Spring pour les requetes bdd
     *
     * @throws ServiceTechniqueException
     * @throws ServiceFonctionnelleException
     */
    protected void initBusiness() throws ServiceTechniqueException, ServiceFonctionnelleException {
        // The beans are looked up by name in the shared context. All business fields start null,
        // so this must run before addGroupesUser, initEtabUser or any other helper that uses them.
        ClassPathXmlApplicationContext classPathContext = SpringFactory.getInstance().getClassPathXmlApplicationContext();
        // Init Business
        personneBusiness = (PersonneBusiness) classPathContext.getBean("personneBusiness");
        droitGroupePortailBusiness = (DroitGroupePortailBusiness) classPathContext.getBean("droitGroupePortailBusiness");
        etablissementBusiness = (EtablissementBusiness) classPathContext.getBean("etablissementBusiness");
        persEducNatBusiness = (PersEducNatBusiness) classPathContext.getBean("persEducNatBusiness");
        eleveBusiness = (EleveBusiness) classPathContext.getBean("eleveBusiness");
        autreBusiness = (AutreBusiness) classPathContext.getBean("autreBusiness");
        ressourceBusiness = (RessourceBusiness) classPathContext.getBean("ressourceBusiness");
    }

    /**
     * @param userType            le type d'utilisateur
     * @param userId              l'option userId
     * @param codePorteur         le porteur
     * @param userDto             le userDto
     * @param model               la map parametre
     * @return                    un EtablisementDto
     * @throws ServiceTechniqueException
     * @throws ServiceFonctionnelleException
     */
    protected EtablissementDto initEtabUser(String userType, Long userId, String codePorteur, PersonneDto userDto, Map model)
            throws ServiceTechniqueException, ServiceFonctionnelleException {
        // Init Etablissement
        EtablissementDto etablissement = null;
        // When the model carries codeRneEnt, the establishment is chosen by UAI among the user's
        // establishments. If none matches, the result is null.
        String codeRne = (String) model.get(ConstantesCasServer.MODEL_RNE_ENT);
        log.debug("initEtabUser - codeRne ["+codeRne+"]");
        if (codeRne != null) {
            log.debug("initEtabUser - userId ["+userId+"]");
            log.debug("initEtabUser - userType ["+userType+"]");
            List<EtablissementDto> etabDtoList = droitGroupePortailBusiness.getEtablissementDtoListParUtilisateurId(userId, userType, codePorteur);
            for(EtablissementDto etablissementDto: etabDtoList) {
                // This needs a non-null UAI on each entry. The match is exact and case-sensitive,
                // and the first match wins.
                if (etablissementDto.getUai().equals(codeRne)) {
                    etablissement = etablissementDto;
                    break;
                }
            }
        } else {
            log.warn("ATTENTION - PAS de Gestion multi \ufffdtablissement. Dangereux pour les services externes. OK pour les services ENT.");
            // userDto and its establishment DTO must be non-null on this path.
            Long etabId = userDto.getEtablissementDto().getEtablissementId();
            if (etabId == null) {
                List<Long> etablissementList = autreBusiness.getEtablissementListParIdAutre(userDto.getPersonneId());
                if(etablissementList != null) {
                    log.debug("CAS CATALOGUE SERVICE SUCCESS VIEW | nombre d'etablissement ["+etablissementList.size()+"]");
                    // When the user has several establishments, only the first id of the list is
                    // used.
                    etabId = etablissementList.get(0);
                } else {
                    log.error("CAS CATALOGUE SERVICE SUCCESS VIEW | aucun etablissement connu");
                }
            }
            if (etabId != null) {
                etablissement = etablissementBusiness.getEtablissementDto(etabId);
            } else {
                log.error("CAS CATALOGUE SERVICE SUCCESS VIEW | identifiant etablissement non retrouve");
            }
        }
        if (etablissement != null) {
            log.debug("Etablissement Id:UAI ["+etablissement.getEtablissementId()+"]["+etablissement.getUai()+"]");
        }
        // The result may be null, either when no UAI matches or when no establishment id was
        // found, so callers must handle null.
        return etablissement;
    }

    /**
     * @param userDto   le userDto
     * @param model     la map parametre
     * @param etabIdEnt l'id de l'etablissement
     * @return          le profil ent
     */
    protected String initProfilEnt(PersonneDto userDto, Map model, Long etabIdEnt) {

        // ENTPersonProfils   Profil de l’utilisateur de l’ENT
        String profilEnt = null;
        // A profilEnt value in the model overrides the computed one and must be a String.
        Object profil = model.get(ConstantesCasServer.MODEL_PROFIL_ENT);
        log.debug("initProfilEnt - profil ["+profil+"]");
        if (profil != null) {
            profilEnt = (String) profil;
        } else if (userDto != null) {
            // Order matters because the first matching profile wins. A user who is both eleve and
            // parent in the establishment gets National_1.
            if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
                profilEnt = CasEntServiceSuccessProfile.ELEVE;
            } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PARENT, etabIdEnt)) {
                profilEnt = CasEntServiceSuccessProfile.PARENT;
            } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {
                profilEnt = CasEntServiceSuccessProfile.ENSEIGNANT;
            } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_PERSONNEL, etabIdEnt)
                    || (userDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, etabIdEnt))) {
                profilEnt = CasEntServiceSuccessProfile.PERSONNEL;
            } else if (userDto.isProfilEtab(ProfilEnum.PROFIL_INVITE, etabIdEnt)) {
                profilEnt = CasEntServiceSuccessProfile.INVITE;
            } else {
                // The result is an empty string when no profile matches. It stays null when
                // userDto is null and the model has no profile.
                profilEnt = "";
            }
            // AUTRES
            // National_4: ENTAuxPersInactif,
            // National_5: ENTCollectivite,
        }
        log.debug("initProfilEnt - profilEnt >>> ["+profilEnt+"]");
        return profilEnt;
    }

    /**
     * @param profilEnt le profil ENT
     * @return          le profil SDET
     */
    protected String convertionProfilSdet(String profilEnt) {
        // SDET
        String profilSdet = "";
        // valeurs
        // – National_1: ENTEleve,
        // – National_2: ENTAuxPersRelEleve,
        // – National_3: ENTAuxEnseignant,
        // – National_4: ENTAuxPersInactif,
        // – National_5: ENTCollectivite,
        // – National_6: ENTAuxNonEnsEtab
        // – Autres valeurs : préciser pour chaque portail la liste des valeurs retenues
        if (CasEntServiceSuccessProfile.ELEVE.equals(profilEnt)) {
            // National_4, National_5, null and any other value all map to an empty string.
            profilSdet = CasEntServiceSuccessProfile.ELEVE_SDET;
        } else if (CasEntServiceSuccessProfile.PARENT.equals(profilEnt)) {
            profilSdet = CasEntServiceSuccessProfile.PARENT_SDET;
        } else if (CasEntServiceSuccessProfile.ENSEIGNANT.equals(profilEnt)) {
            profilSdet = CasEntServiceSuccessProfile.ENSEIGNANT_SDET;
        } else if (CasEntServiceSuccessProfile.PERSONNEL.equals(profilEnt)) {
            profilSdet = CasEntServiceSuccessProfile.PERSONNEL_SDET;
        } else if (CasEntServiceSuccessProfile.INVITE.equals(profilEnt)) {
            profilSdet = CasEntServiceSuccessProfile.INVITE_SDET;
        }
        log.debug("profilSdet ["+profilSdet+"]");
        return profilSdet;
    }

}
