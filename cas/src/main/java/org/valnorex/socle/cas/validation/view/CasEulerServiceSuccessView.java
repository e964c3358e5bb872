/*
 * Renders the Euler validation response: an XML document listing the classes an authenticated
 * teacher has in one establishment, with the pupils of each class. renderMergedOutputModel splits
 * the last chained principal id into a user type and a numeric id. It loads the person through
 * initUserDto and resolves the establishment through initEtabUser. It then queries the classes,
 * and the pupils of each class, through the inherited business objects. The whole document is
 * built in a StringBuilder and written in one go, so a failure after the person is loaded can be
 * rolled back to a single error result code.
 */
package org.valnorex.socle.cas.validation.view;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.validation.Assertion;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.web.view.AbstractCasEntServiceSuccessView;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;

/**
 * Cette classe fournit une réponse valide pour le service Euler : la liste des classes
 * et des élèves de l'enseignant authentifié.
 * L'établissement est celui du code RNE transmis, ou à défaut celui de l'utilisateur.
 */
public class CasEulerServiceSuccessView
        extends AbstractCasEntServiceSuccessView {

    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(
            Map model,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {

        String codePorteur = Requestutils.getPorteurFromRequest(request);
        // Must run before any of the inherited business fields used below (personneBusiness,
        // persEducNatBusiness, eleveBusiness, droitGroupePortailBusiness, etablissementBusiness)
        // are called.
        initBusiness();

        Assertion assertion = getAssertionFrom(model);
        // The last chained authentication is the one read below; an empty chain would make index
        // sizeList - 1 equal -1 and throw.
        int sizeList = assertion.getChainedAuthentications().size();


        // le principal.id contient le type d'utilisateur (2 caractères) suivi de son identifiant
        String principalId = assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId();
        // With a type length of 2, as the comment above says, a principal id "UT42" gives userType
        // "UT" and userId 42; a non-numeric remainder throws NumberFormatException out of this
        // method, before any output is written.
        String userType = principalId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        Long userId = new Long(principalId.substring(ConstantesCasServer.LONGUEUR_USERTYPE));
        log.debug("userType [" + userType + "]");
        log.debug("userId [" + userId + "]");

        PersonneDto userDto = null;
        // Only the "UT" and "AL" types look up a person; any other type leaves userDto null and
        // the response carries the error code.
        if (userType.equals("UT") || userType.equals("AL")) {
            userDto = initUserDto(userId, codePorteur);
        }

        // The content type and charset are set before getWriter is first called, so the writer
        // encodes in UTF-8.
        response.setContentType("text/xml; charset=UTF-8");

        StringBuilder reponseCas = new StringBuilder();
        reponseCas.append("<reponse>\n");
        if (userDto == null) {
            reponseCas.append("    <resultcode>error</resultcode>");
        } else {
            // Remembers the buffer length just after the opening tag, so the catch block can
            // discard a partly written class list and leave exactly one resultcode inside the
            // reponse element.
            int debutReponse = reponseCas.length();
            try {
                // May throw, for example when no establishment is found, in which case the catch
                // below turns the whole answer into an error code.
                EtablissementDto etablissementDto = initEtabUser(userType, userId, userDto, model);
                String uai = etablissementDto.getUai();
                Long etabIdEnt = etablissementDto.getEtablissementId();

                reponseCas.append("    <resultcode>ok</resultcode>\n");
                reponseCas.append("    <eleves>\n");
                List<ClasseDto> classeDtoList = persEducNatBusiness.getClasseDtoListParEnseignantIdEtablissementId(userId, etabIdEnt, true, false);
                for (ClasseDto classeDto : classeDtoList) {
                    // Each value is escaped, because the UAI and class code are written inside
                    // double-quoted attributes.
                    reponseCas.append("        <classe etab=\"" + escapeXml(uai) + "\" nom=\"" + escapeXml(classeDto.getCode()) + "\">\n");
                    List<EleveDto> eleveDtoList = eleveBusiness.getEleveListParClasse(classeDto.getClasseId(), etabIdEnt, null);
                    for (EleveDto eleveDto : eleveDtoList) {
                        reponseCas.append("            <eleve>\n");
                        reponseCas.append("                <identifiant>" + eleveDto.getPersonneId() + "</identifiant>\n");
                        reponseCas.append("                <nom>" + escapeXml(eleveDto.getNomUsage()) + "</nom>\n");
                        reponseCas.append("                <prenom>" + escapeXml(eleveDto.getPrenom()) + "</prenom>\n");
                        reponseCas.append("            </eleve>\n");
                    }
                    reponseCas.append("        </classe>\n");
                }
                reponseCas.append("    </eleves>\n");
            } catch (Exception e) {
                log.error(e.getMessage());
                reponseCas.setLength(debutReponse);
                reponseCas.append("    <resultcode>error</resultcode>");
            }
        }
        reponseCas.append("</reponse>\n");
        log.debug(reponseCas);
        response.getWriter().print(reponseCas);
    }


    /**
     * initialise l'établissement depuis le code RNE du modèle, ou à défaut depuis
     * l'établissement de l'utilisateur
     */
    protected EtablissementDto initEtabUser(
            String userType,
            Long userId,
            PersonneDto userDto,
            Map model)
            throws ServiceTechniqueException,
            ServiceFonctionnelleException {

        EtablissementDto etablissement = null;
        // The RNE code, if present, comes from the view model and not from the request.
        String codeRne = (String) model.get(ConstantesCasServer.MODEL_RNE_ENT);
        log.debug("initEtabUser - codeRne [" + codeRne + "]");
        if (codeRne != null) {
            log.debug("initEtabUser - userId [" + userId + "]");
            log.debug("initEtabUser - userType [" + userType + "]");
            List<EtablissementDto> etabDtoList = droitGroupePortailBusiness
                    .getEtablissementDtoListParUtilisateurId(userId, userType, codeRne);
            for (EtablissementDto etablissementDto : etabDtoList) {
                // The first entry whose UAI equals the requested code exactly (case-sensitive)
                // wins; if none matches, etablissement stays null and the debug line below throws
                // NullPointerException.
                if (etablissementDto.getUai().equals(codeRne)) {
                    etablissement = etablissementDto;
                    break;
                }
            }
        } else {
            log.warn("ATTENTION - PAS de Gestion multi \ufffdtablissement. Dangereux pour les services externes. OK pour les services ENT.");
            // Without an RNE code, the establishment attached to the loaded person is read again
            // by id through etablissementBusiness.
            Long etabId = userDto.getEtablissementDto().getEtablissementId();
            etablissement = etablissementBusiness.getEtablissementDto(etabId);
        }
        log.debug("Etablissement Id:UAI [" + etablissement.getEtablissementId() + "][" + etablissement.getUai() + "]");

        return etablissement;
    }

    /**
     * Initialisation du personneDto
     */
    private PersonneDto initUserDto(Long userId, String codePorteur) {
        try {
            // Returns null in two cases: the person has no teacher profile in any establishment,
            // or the lookup throws. The caller treats both the same way and writes the error
            // result code.
            PersonneDto personneDto = personneBusiness.getPersonneDto(userId, codePorteur);
            // On teste si l'utilisateur a le profil enseignant
            if (!personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {
                return null;
            }
            return personneDto;
        } catch (Exception e) {
            log.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
            return null;
        }
    }

    /**
     * Échappe les caractères spéciaux XML d'une valeur.
     */
    private static String escapeXml(Object value) {
        // The ampersand is replaced first; otherwise the entities added later would be escaped
        // again, for example "<" would end as "&amp;lt;". A null value becomes the text "null"
        // through String.valueOf.
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }

}
