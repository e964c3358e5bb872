/*
 * Builds a SAML 1 validation response, wrapped in a SOAP envelope, for the service named in the
 * CAS assertion. One SAML assertion is built for the first chained authentication. It carries an
 * attribute statement, an authentication statement and an audience restriction to the service id,
 * and it is valid from issueLength before the current time to issueLength after it. The attribute
 * statement holds the principal's own attributes plus the directory attributes added by
 * addPronote, which loads the person through a PersonneBusiness bean taken from the Spring
 * context. Any failure is logged and rethrown, and the output is only written once the whole
 * response has been built.
 */
package org.valnorex.socle.cas.validation.view;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.authentication.Authentication;
import org.jasig.cas.authentication.principal.Service;
import org.jasig.cas.validation.Assertion;
import org.jasig.cas.web.view.AbstractCasView;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.CasEntServiceSuccessProfile;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;
import org.opensaml.SAMLAssertion;
import org.opensaml.SAMLAttribute;
import org.opensaml.SAMLAttributeStatement;
import org.opensaml.SAMLAudienceRestrictionCondition;
import org.opensaml.SAMLAuthenticationStatement;
import org.opensaml.SAMLException;
import org.opensaml.SAMLNameIdentifier;
import org.opensaml.SAMLResponse;
import org.opensaml.SAMLSubject;

/**
 * <p>
 * Permet la génération d'une réponse SAML avec des attributs spécifiques au Valnorex
 * </p>
 */
public class SamlEntSuccessResponseView
        extends AbstractCasView {

    public static final Logger LOGGER = Logger.getLogger(SamlEntSuccessResponseView.class);

    /**
     * Resolved from the Spring class-path context when the view is instantiated, so that context
     * must already be able to provide a "personneBusiness" bean.
     */
    private PersonneBusiness personneBusiness =
            (PersonneBusiness) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("personneBusiness");

    /**
     * Default namespace for SAML attributes.
     */
    private static final String NAMESPACE = "http://www.ja-sig.org/products/cas/";

    /**
     * Default string encoding
     */
    private static final String DEFAULT_ENCODING = "UTF-8";

    @NotNull
    private String issuer;

    /**
     * In milliseconds, because it is added to and subtracted from Date.getTime(); the default of
     * 60000 gives a window of one minute on each side of the issue instant, two minutes in all.
     */
    private long issueLength = 60000L;

    @NotNull
    private String encoding = DEFAULT_ENCODING;

    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(
            Map model,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        try {
            Assertion assertion = getAssertionFrom(model);

            // Unlike the other views, this one reads the first chained authentication, at index 0.
            final Authentication authentication =
                    assertion.getChainedAuthentications().get(0);

            final Date currentDate = new Date();
            // Optional; when absent, the unspecified authentication-method URN is used below.
            final String authenticationMethod =
                    (String) authentication.getAttributes().get("samlAuthenticationStatementAuthMethod");

            final Service service = assertion.getService();

            // création de la réponse SAML
            SAMLResponse samlResponse = new SAMLResponse(null, service.getId(), new ArrayList<SAMLAssertion>(), null);
            samlResponse.setIssueInstant(currentDate);

            // déclaration d'une NOUVELLE assertion SAML
            SAMLAssertion samlAssertion = new SAMLAssertion();
            samlAssertion.setIssueInstant(currentDate);
            samlAssertion.setIssuer(this.issuer);
            samlAssertion.setNotBefore(new Date(currentDate.getTime() - this.issueLength));
            samlAssertion.setNotOnOrAfter(new Date(currentDate.getTime() + this.issueLength));

            // la condition SAML
            SAMLAudienceRestrictionCondition samlAudienceRestrictionCondition = new SAMLAudienceRestrictionCondition();
            samlAudienceRestrictionCondition.addAudience(service.getId());

            // la déclaration SAML
            SAMLAuthenticationStatement samlAuthenticationStatement = new SAMLAuthenticationStatement();
            samlAuthenticationStatement.setAuthInstant(authentication.getAuthenticatedDate());
            samlAuthenticationStatement.setAuthMethod(
                    authenticationMethod != null ? authenticationMethod : "urn:oasis:names:tc:SAML:1.0:am:unspecified");
            samlAuthenticationStatement.setSubject(getSamlSubject(authentication));

            // les attributs SAML
            final SAMLAttributeStatement attributeStatement = new SAMLAttributeStatement();
            // Principal attributes are copied only when there are some; addPronote sets the
            // subject on the same statement in any case, so the statement always has a subject
            // before it is added.
            if (!authentication.getPrincipal().getAttributes().isEmpty()) {
                attributeStatement.setSubject(getSamlSubject(authentication));
                for (final Iterator iterator =
                        authentication.getPrincipal().getAttributes().keySet().iterator(); iterator.hasNext();) {
                    final String key = (String) iterator.next();
                    final Object value = authentication.getPrincipal().getAttributes().get(key);
                    final SAMLAttribute attribute = new SAMLAttribute();
                    attribute.setName(key);
                    attribute.setNamespace(NAMESPACE);
                    // A Collection value becomes a multi-valued attribute as-is; any other value,
                    // null included, is wrapped in a one-element list.
                    if (value instanceof Collection) {
                        attribute.setValues((Collection) value);
                    } else {
                        Collection c = new ArrayList();
                        c.add(value);
                        attribute.setValues(c);
                    }
                    attributeStatement.addAttribute(attribute);
                }
            }

            // Ajout des attributs Pronote
            addPronote(attributeStatement, authentication, request);

            // The attribute statement is added before the authentication statement, and both go
            // into the single assertion of the response.
            samlAssertion.addStatement(attributeStatement);
            samlAssertion.addStatement(samlAuthenticationStatement);
            samlAssertion.addCondition(samlAudienceRestrictionCondition);
            samlResponse.addAssertion(samlAssertion);

            final String xmlResponse = samlResponse.toString();

            response.setContentType("text/xml; charset=" + this.encoding);
            // The XML declaration uses the same encoding as the content type, so a changed
            // encoding setter keeps the two consistent.
            response.getWriter().print("<?xml version=\"1.0\" encoding=\"" + this.encoding + "\"?>");
            response.getWriter()
                    .print(
                            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Header/><SOAP-ENV:Body>");
            response.getWriter().print(xmlResponse);
            response.getWriter().print("</SOAP-ENV:Body></SOAP-ENV:Envelope>");

            // Commits the written envelope to the client before the debug log.
            response.flushBuffer();

            LOGGER.debug(xmlResponse);
        } catch (Exception e) {
            LOGGER.error("Erreur", e);
            // Rethrown after logging so the caller still sees the failure.
            throw e;
        }
    }

    private void addPronote(SAMLAttributeStatement attributeStatement, Authentication authentication,
                            HttpServletRequest request)
            throws SAMLException, ServiceTechniqueException, ServiceFonctionnelleException {
        Map<String, Object> attributsMap = new HashMap<String, Object>();
        // Drops the user-type prefix from the principal id; the remainder must parse as a Long.
        String userId = authentication.getPrincipal().getId().substring(ConstantesCasServer.LONGUEUR_USERTYPE);
        PersonneDto personneDto = personneBusiness.getPersonneDto(
                new Long(userId), Requestutils.getPorteurFromRequest(request));

        // ajout de l'identifiant
        attributsMap.put("user", personneDto.getPersonneId());
        // ajout du nom
        attributsMap.put("nom", personneDto.getNomUsage());
        // ajout du prenom
        attributsMap.put("prenom", personneDto.getPrenom());

        // ajout de la categorie (seulement la première trouvée)
        attributsMap.put("categories", getUserProfil(personneDto));

        // Only people with a pupil profile get a birth date, formatted day first: 5 March 2010
        // gives "05/03/2010".
        if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)) {
            DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String dateStr = dateFormat.format(personneDto.getDateNaissance());
            attributsMap.put("dateNaissance", dateStr);
        }


        // ajout de la valeur de rne
        HashMap<String, String> paramMap = Requestutils.getParamMapFromRequest(request, "TARGET");

        // The flags come from the TARGET parameter of the request; "rne" is added only when
        // codeServiceClient equals "camp", ignoring case, and codeRneEnt is present.
        if (paramMap.containsKey("codeServiceClient")) {
            if ("camp".equalsIgnoreCase(paramMap.get("codeServiceClient"))) {
                System.out.println("Campus identified");
                // On est dans le cas Campus, ajout de l'attribut rne
                if (paramMap.containsKey("codeRneEnt")) {
                    System.out.println("RNE found : " + paramMap.get("codeRneEnt"));
                    attributsMap.put("rne", paramMap.get("codeRneEnt"));
                }
            }
        }

        // Ajout de tous les attributs
        attributeStatement.setSubject(getSamlSubject(authentication));
        // Iteration order over the HashMap is not defined, so the attribute order in the XML can
        // vary between calls.
        for (Iterator iterator = attributsMap.keySet().iterator(); iterator.hasNext();) {
            String key = (String) iterator.next();
            Object value = attributsMap.get(key);
            SAMLAttribute attribute = new SAMLAttribute();
            attribute.setName(key);
            attribute.setNamespace(NAMESPACE);
            if (value instanceof Collection) {
                attribute.setValues((Collection) value);
            } else {
                Collection c = new ArrayList();
                c.add(value);
                attribute.setValues(c);
            }
            attributeStatement.addAttribute(attribute);
        }
    }

    /**
     * Returns a single category, checked in priority order: pupil, parent, teacher, staff or admin
     * user, guest. Someone who is both a parent and a teacher therefore gets the parent category,
     * and a null person or one with none of these profiles gets an empty string.
     */
    private String getUserProfil(PersonneDto personneDto) {
        if ((personneDto != null)) {
            if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ELEVE)) {
                return CasEntServiceSuccessProfile.ELEVE;
            } else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PARENT)) {
                return CasEntServiceSuccessProfile.PARENT;
            } else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_ENSEIGNANT)) {
                return CasEntServiceSuccessProfile.ENSEIGNANT;
            } else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_PERSONNEL) || personneDto
                    .isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR)) {
                return CasEntServiceSuccessProfile.PERSONNEL;
            } else if (personneDto.isProfilPourAuMoinsUnEtab(ProfilEnum.PROFIL_INVITE)) {
                return CasEntServiceSuccessProfile.INVITE;
            }
        }
        return "";
    }

    /**
     * Builds a new subject on each call, so every statement gets its own instance. The name
     * identifier is the full principal id, type prefix included, and the confirmation method is
     * artifact.
     */
    protected SAMLSubject getSamlSubject(final Authentication authentication)
            throws SAMLException {
        final SAMLSubject samlSubject = new SAMLSubject();
        samlSubject.addConfirmationMethod("urn:oasis:names:tc:SAML:1.0:cm:artifact");
        final SAMLNameIdentifier samlNameIdentifier = new SAMLNameIdentifier();
        samlNameIdentifier.setName(authentication.getPrincipal().getId());
        samlSubject.setNameIdentifier(samlNameIdentifier);
        return samlSubject;
    }

    /**
     * The value is in milliseconds and sets both the validity margin before the issue instant and
     * the margin after it.
     */
    public void setIssueLength(final long issueLength) {
        this.issueLength = issueLength;
    }

    public void setIssuer(final String issuer) {
        this.issuer = issuer;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }
}
