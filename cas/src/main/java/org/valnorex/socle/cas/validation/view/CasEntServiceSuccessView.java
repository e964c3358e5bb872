/*
 * Builds the CAS validation success response as hand-written XML for ENT services, tailoring the
 * attributes to the host of the validated service URL. The user type and numeric id are split from
 * the principal id of the last chained authentication. A person record is loaded only for types UT
 * and AL, and only kept when it has a pupil, teacher or staff profile somewhere. With a person,
 * the inherited helpers pick the establishment and the profile, and a host-specific branch appends
 * attributes. Without one, only the opening and closing wrappers are written. The inherited
 * business fields are filled by initBusiness, which must run before any helper that reads them.
 */
package org.valnorex.socle.cas.validation.view;

import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.validation.Assertion;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.services.RegisteredServiceHost;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.web.view.AbstractCasEntServiceSuccessView;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/**
 * Keeps no per-request fields of its own: the user, establishment and profiles are locals passed
 * from renderMergedOutputModel to each helper, so two requests do not overwrite each other's
 * values here.
 */
public class CasEntServiceSuccessView extends AbstractCasEntServiceSuccessView {


    /**
     * Appends the older EULER block, with the UAI, id, unconverted profile and escaped names
     * nested in one element. A user who is both pupil and teacher in the same establishment gets
     * two separate classes elements, one from each check below.
     */
    private void addEulerOldAttributes(StringBuilder reponseCas, Long userId, PersonneDto userDto, EtablissementDto etablissementDto, String profilEnt) throws ServiceTechniqueException, ServiceFonctionnelleException {

        String uai = etablissementDto.getUai();
        Long etabIdEnt = etablissementDto.getEtablissementId();

        reponseCas.append("        <cas:EULER>\n");
        reponseCas.append("            <cas:CodeRNE>" + uai + "</cas:CodeRNE>\n");
        reponseCas.append("            <cas:Identifiant>" + userId + "</cas:Identifiant>\n");
        reponseCas.append("            <cas:Profil>" + profilEnt + "</cas:Profil>\n");
        reponseCas.append("            <cas:Nom>" + StringEscapeUtils.escapeXml(userDto.getNomUsage()) + "</cas:Nom>\n");
        reponseCas.append("            <cas:Prenom>" + StringEscapeUtils.escapeXml(userDto.getPrenom()) + "</cas:Prenom>\n");

        // ajout des informations classes si l'utilisateur est un eleve

        // todo definir si les classes attachées sont celles de l'établissement associé
        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {

            // Each class is written as establishment id, a dollar sign, then the class code, e.g.
            // establishment 12 and class 3A give 12$3A. An empty list still writes an empty
            // classes element.
            reponseCas.append("            <cas:classes>\n");
            List<ClasseDto> classeDtoList = eleveBusiness
                    .getClasseDtoListParEleveIdEtablissementId(userId,
                            etabIdEnt);

            for (ClasseDto classeDto : classeDtoList) {
                reponseCas.append("                <cas:classe>" + etabIdEnt + "$" + classeDto.getCode() + "</cas:classe>\n");
            }
            reponseCas.append("            </cas:classes>\n");
        }
        // todo : à confirmer pour les enseignants
        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {

            reponseCas.append("            <cas:classes>\n");
            // The two boolean arguments are passed as they stand. The result is formatted exactly
            // like the pupil classes above.
            List<ClasseDto> classeDtoList = persEducNatBusiness
                    .getClasseDtoListParEnseignantIdEtablissementId(userId,
                            etabIdEnt, true, false);

            for (ClasseDto classeDto : classeDtoList) {
                reponseCas.append("                <cas:classe>" + etabIdEnt + "$" + classeDto.getCode() + "</cas:classe>\n");
            }

            reponseCas.append("            </cas:classes>\n");
        }

        reponseCas.append("        </cas:EULER>\n");
    }

    /**
     * Appends the flat form of the EULER attributes, with no wrapping element, using the converted
     * profile. The class lists are built the same way as in the older EULER block.
     */
    private void addEulerAttributes(StringBuilder reponseCas, Long userId, PersonneDto userDto, EtablissementDto etablissementDto, String profilSdet) throws ServiceTechniqueException, ServiceFonctionnelleException {

        String uai = etablissementDto.getUai();
        Long etabIdEnt = etablissementDto.getEtablissementId();

        reponseCas.append("        <cas:ENTStructureUAI>" + uai + "</cas:ENTStructureUAI>\n");

        reponseCas.append("        <cas:ENTPersonProfils>" + profilSdet + "</cas:ENTPersonProfils>\n");

        // ajout des informations classes si l'utilisateur est un eleve

        // todo definir si les classes attachées sont celles de l'établissement associé
        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {
            reponseCas.append("        <cas:classes>\n");

            List<ClasseDto> classeDtoList = eleveBusiness
                    .getClasseDtoListParEleveIdEtablissementId(userId,
                            etabIdEnt);

            for (ClasseDto classeDto : classeDtoList) {
                reponseCas.append("            <cas:classe>" + etabIdEnt + "$" + classeDto.getCode() + "</cas:classe>\n");
            }
            reponseCas.append("        </cas:classes>\n");
        }
        // todo : à confirmer pour les enseignants
        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ENSEIGNANT, etabIdEnt)) {
            reponseCas.append("        <cas:classes>\n");

            List<ClasseDto> classeDtoList = persEducNatBusiness
                    .getClasseDtoListParEnseignantIdEtablissementId(userId,
                            etabIdEnt, true, false);

            for (ClasseDto classeDto : classeDtoList) {
                reponseCas.append("            <cas:classe>" + etabIdEnt + "$" + classeDto.getCode() + "</cas:classe>\n");
            }
            reponseCas.append("        </cas:classes>\n");
        }

    }

    /**
     * Takes the UAI as a plain string rather than the establishment, since no class lookup is
     * needed. The name, first name and mail are XML-escaped; the UAI and profile are written as
     * given.
     */
    private void addFrance5Attributes(StringBuilder reponseCas, Long userId, PersonneDto userDto, String uai, String profilEnt) {
        reponseCas.append("       <cas:FRANCE5>\n");
        reponseCas.append("           <cas:CodeRNE>" + uai + "</cas:CodeRNE>\n");

        reponseCas.append("           <cas:Identifiant>" + userId + "</cas:Identifiant>\n");

        reponseCas.append("           <cas:Profil>" + profilEnt + "</cas:Profil>\n");

        reponseCas.append("           <cas:Nom>" + StringEscapeUtils.escapeXml(userDto.getNomUsage()) + "</cas:Nom>\n");

        reponseCas.append("           <cas:Prenom>" + StringEscapeUtils.escapeXml(userDto.getPrenom()) + "</cas:Prenom>\n");

        reponseCas.append("           <cas:Mail>" + StringEscapeUtils.escapeXml(userDto.getEmail()) + "</cas:Mail>\n");

        reponseCas.append("       </cas:FRANCE5>\n");
    }

    //todo : les 2 services KNE aurront besoin d'avoir la liste des valeurs possibles de ENTPersonProfils et ENTEleveNivFormation
    private void addKneAttributes(StringBuilder reponseCas, Long userId, PersonneDto userDto, EtablissementDto etablissementDto, String profilSdet) throws ServiceTechniqueException, ServiceFonctionnelleException {

        // Writes the profile and UAI without a wrapper. For a pupil, only the first class returned
        // is used, for both the class and the training level.
        String uai = etablissementDto.getUai();
        Long etabIdEnt = etablissementDto.getEtablissementId();

        reponseCas.append("        <cas:ENTPersonProfils>" + profilSdet + "</cas:ENTPersonProfils>\n");

        reponseCas.append("        <cas:ENTStructureUAI>" + uai + "</cas:ENTStructureUAI>\n");

        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {

            // todo definir si les classes attachées sont celles de l'établissement associé
            List<ClasseDto> classeDtoList = eleveBusiness.
                    getClasseDtoListParEleveIdEtablissementId(userId,
                            etabIdEnt);

            // With no class, both class elements are omitted and only an error is logged, so the
            // response still goes out.
            if (classeDtoList.size() > 0) {
                reponseCas.append("        <cas:ENTEleveClasses>" + etabIdEnt + "$" + classeDtoList.get(0).getCode() + "</cas:ENTEleveClasses>\n");

                reponseCas.append("        <cas:ENTEleveNivFormation>" + classeDtoList.get(0).getCode() + "</cas:ENTEleveNivFormation>\n");
            } else {
                log.error("profil eleve sans classe");
            }
        }
    }

    /**
     * Appends the older KNE block. A non-pupil always gets both class elements, left empty. A
     * pupil with no class gets neither, and only an error is logged.
     */
    private void addKneOldAttributes(StringBuilder reponseCas, Long userId, PersonneDto userDto, EtablissementDto etablissementDto, String profilEnt) throws ServiceTechniqueException, ServiceFonctionnelleException {

        String uai = etablissementDto.getUai();
        Long etabIdEnt = etablissementDto.getEtablissementId();

        reponseCas.append("        <cas:KNE>\n");
        reponseCas.append("            <cas:uid>" + userId + "</cas:uid>\n");

        if (userDto.isProfilEtab(ProfilEnum.PROFIL_ELEVE, etabIdEnt)) {

            // todo definir si les classes attachées sont celles de l'établissement associé
            List<ClasseDto> classeDtoList = eleveBusiness.
                    getClasseDtoListParEleveIdEtablissementId(userId,
                            etabIdEnt);

            if (classeDtoList.size() > 0) {
                reponseCas.append("            <cas:ENTEleveClasses>" + etabIdEnt + "$" + classeDtoList.get(0).getCode() + "</cas:ENTEleveClasses>\n");

                reponseCas.append("            <cas:ENTEleveNivFormation>" + classeDtoList.get(0).getCode() + "</cas:ENTEleveNivFormation>\n");
            } else {
                log.error("profil eleve sans classe");
            }

        } else {
            reponseCas.append("            <cas:ENTEleveNivFormation></cas:ENTEleveNivFormation>\n");
            reponseCas.append("            <cas:ENTEleveClasses></cas:ENTEleveClasses>\n");
        }

        reponseCas.append("            <cas:ENTPersonStructRattachRNE>" + uai + "</cas:ENTPersonStructRattachRNE>\n");

        reponseCas.append("            <cas:ENTPersonProfils>" + profilEnt + "</cas:ENTPersonProfils>\n");

        reponseCas.append("        </cas:KNE>\n");
    }

    /**
     * Returns null, rather than throwing, when the person has none of the three profiles in any
     * establishment or when the lookup fails with any exception. The exception is logged, and the
     * caller then writes a response with no user.
     */
    private PersonneDto initUserDto(Long userId, String codePorteur) {
        try {
            log.debug("initUserDto - userId [" + userId + "]");
            log.debug("initUserDto - codePorteur [" + codePorteur + "]");

            PersonneDto personneDto = personneBusiness
                    .getPersonneDto(userId, codePorteur);

            if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE) ||
                    personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT) ||
                    personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL)) {
                log.debug("utilisateur autorise");
                return personneDto;
            }
        } catch (Exception e) {
            log.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
        }
        return null;
    }

    /**
     * Not synchronized, unlike a view that keeps request data in fields. Every value here is
     * local, so concurrent renders on the shared view do not mix.
     */
    protected void renderMergedOutputModel(Map model,
                                           HttpServletRequest request,
                                           HttpServletResponse response) throws Exception {

        String codePorteur = Requestutils.getPorteurFromRequest(request);

        // Loads the business beans into the inherited fields. It must come before initUserDto and
        // the add helpers, which read those fields.
        initBusiness();

        Assertion assertion = getAssertionFrom(model);

        Service service = assertion.getService();

        // The service id must parse as an absolute URL, or MalformedURLException propagates out of
        // the render. Only the host is kept, so scheme, port and path play no part in choosing the
        // branch below.
        URL serviceUrl = new URL(service.toString());
        String serviceUrlHost = serviceUrl.getHost();
        log.debug("service [" + service.toString() + "]");
        log.debug("serviceUrlHost [" + serviceUrlHost + "]");

        // Uses the last chained authentication. An empty chain would give index -1 and throw.
        int sizeList = assertion.getChainedAuthentications().size();
        // id = typeUserId+id (ex : UT053)
        String principalId = assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId();
        // If the prefix length is 2, the id UT053 gives the type UT and the id 53. A remainder
        // that is not numeric makes new Long throw NumberFormatException.
        String userType = principalId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        Long userId = new Long(principalId.substring(ConstantesCasServer.LONGUEUR_USERTYPE));
        log.debug("userType [" + userType + "]");


        PersonneDto userDto = null;
        // Any other type leaves userDto null, so only the empty wrappers are sent.
        if (userType.equals("UT") || userType.equals("AL")) {
            userDto = initUserDto(userId, codePorteur);
        }


        // Set before getWriter is called, so that the writer encodes in UTF-8.
        response.setContentType("text/xml; charset=UTF-8");


        StringBuilder reponseCas = new StringBuilder();

        // The opening and closing wrappers are written whatever happens in between, so even an
        // unknown user gets a well-formed envelope.
        this.addBeginReponse(reponseCas);

        if (userDto != null) {

            // The establishment is chosen from the model and the user before the profile, because
            // the profile is looked up in that establishment's context.
            EtablissementDto etablissementDto = initEtabUser(userType, userId, codePorteur, userDto, model);

            String uai = etablissementDto.getUai();

            String profilEnt = initProfilEnt(userDto, model, etablissementDto.getEtablissementId());

            // Hosts written in the flat ENT style receive this converted profile. The older
            // wrapped blocks receive profilEnt unchanged.
            String profilSdet = convertionProfilSdet(profilEnt);


            // adaptations demandees pour chaque services >>>
            // todo : normaliser lorsque la configuration des services externes pourra être centralisée
            if (RegisteredServiceHost.EULER.equals(serviceUrlHost)) {
                // construction de la réponse
                addUser(reponseCas, userType, userId);
                addUID(reponseCas, userId);

                // The EULER host gets the flat attributes, not the older wrapped EULER block.
                addEulerAttributes(reponseCas, userId, userDto, etablissementDto, profilSdet);

            } else if (RegisteredServiceHost.LESITETV.equals(serviceUrlHost) || RegisteredServiceHost.UNIVERSALIS.equals(serviceUrlHost)) {
                // construction de la réponse
                addUser(reponseCas, userType, userId);
                addUID(reponseCas, userId);

                // The video and encyclopedia hosts get only the UAI and the converted profile
                // after the user and uid.
                reponseCas.append("        <cas:ENTStructureUAI>" + uai + "</cas:ENTStructureUAI>\n");

                reponseCas.append("        <cas:ENTPersonProfils>" + profilSdet + "</cas:ENTPersonProfils>\n");

            } else if (RegisteredServiceHost.KNE.equals(serviceUrlHost)) {
                // construction de la réponse
                addUser(reponseCas, userType, userId);
                addUID(reponseCas, userId);

                // The KNE host still receives the older wrapped KNE block with the unconverted
                // profile.
                addKneOldAttributes(reponseCas, userId, userDto, etablissementDto, profilEnt);

            } else if (RegisteredServiceHost.OMT_VIESCOLAIRE.equals(serviceUrlHost)) {
                // construction de la réponse
                addUser(reponseCas, userType, userId);
                addUID(reponseCas, userId);

                // Written without the indentation used elsewhere; whitespace does not change the
                // XML content.
                reponseCas.append("<cas:ENTPersonProfils>" + profilSdet + "</cas:ENTPersonProfils>\n");

            } else if (StringUtils.isNotEmpty(serviceUrlHost) && serviceUrlHost.endsWith(RegisteredServiceHost.ESIDOC)) {


                // construction de la réponse
                addUser(reponseCas, userId);


            } else {
                // Reached by any host not matched above, including an empty one. The ESIDOC check
                // before it matches by suffix, so any host ending in that value, subdomains
                // included, gets only the user element. This fallback sends groups, profile
                // attributes and all three older blocks.
                addUser(reponseCas, userType, userId);
                addUID(reponseCas, userId);
                addGroupesUser(reponseCas, userType, userId, codePorteur);

                addProfilAttributes(reponseCas, profilEnt);


                // Each older block repeats its own class lookups, so a pupil's classes may be
                // fetched more than once per response.
                addKneOldAttributes(reponseCas, userId, userDto, etablissementDto, profilEnt);

                addFrance5Attributes(reponseCas, userId, userDto, uai, profilEnt);

                addEulerOldAttributes(reponseCas, userId, userDto, etablissementDto, profilEnt);
            }

            // <<<< adaptations demandees pour chaque services

        } else {
            // A null user produces only the begin and end wrappers in the response, with no
            // success attributes.
            log.error("user dto is null");
        }

        this.addEndReponse(reponseCas);

        log.debug(reponseCas.toString());
        // The full response is built in memory before anything is written, so a failure in any
        // helper leaves the body unwritten.
        response.getWriter().print(reponseCas.toString());
    }

}
