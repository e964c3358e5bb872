/*
 * Checks the first factor, a login and password, and routes on the login's prefix. A
 * deployment-correspondent prefix may carry an assistance form, "correspondent@assisted". An
 * administrator prefix requires local administrator rights. Any other login is an ordinary user. A
 * Shibboleth prefix on a non-form credential is stripped, and the password comparison is skipped.
 * Each branch loads the person through PersonneBusiness for the porteur taken from the current
 * request, refuses suspended accounts, and compares the password, hashing the input with MD5 when
 * the stored value has the MD5 length. On success it rewrites the credential's username to a
 * profile code plus personne id (CD, AL or UT), which AuthenticationLevel2 later splits apart. Any
 * exception ends in false.
 */
package org.valnorex.socle.cas.authentication;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.valnorex.socle.api.annuaire.business.PersonneBusiness;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.cas.web.flow.auth.form.AuthenticationForm;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.core.utils.log.Logger;

public class AuthenticationLevel1 extends AbstractUsernamePasswordAuthenticationHandler {

    public static final Logger LOGGER = Logger.getLogger(AuthenticationLevel1.class);

    /**
     * Fetched by bean name from the application context held by SpringFactory when the handler is
     * constructed, not injected.
     */
    private PersonneBusiness personneBusiness = null;

    public AuthenticationLevel1() {
        super();
        this.personneBusiness = (PersonneBusiness) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("personneBusiness");
    }

    @Override
    public boolean authenticateUsernamePasswordInternal(final UsernamePasswordCredentials credentials) {
        // Needs a request bound to the current thread by Spring; the porteur used by every lookup
        // below comes from it.
        HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();

        LOGGER.debug("authenticateUsernamePasswordInternal start");
        String username = credentials.getUsername();
        boolean authentifieViaShib = false;
        // Example: a non-form credential whose username is the Shibboleth prefix followed by "abc"
        // continues as "abc" with no password check. The same text typed into the login form keeps
        // its prefix and goes through the normal branches.
        if (username != null && username.startsWith(ConstantesCasServer.PREFIXE_LOGIN_SHIB) && !(credentials instanceof AuthenticationForm)) {
            // cas de l'authentification via shibboleth, le login n'est accompagne
            // d'aucun mot de passe (jamais pour un login saisi dans le formulaire de connexion)
            authentifieViaShib = true;
            username = username.substring(ConstantesCasServer.PREFIXE_LOGIN_SHIB.length());
        }
        LOGGER.debug("authentifieViaShib [" + authentifieViaShib + "]");

        String codePorteur = Requestutils.getPorteurFromRequest(request);
        try {
            LOGGER.debug("username [" + username + "]");
            // A null username passes this test but fails at startsWith below, and the outer catch
            // turns that failure into false.
            if ("".equals(username)) {
                LOGGER.error("username is empty");
                return false;
            }

            if (username.startsWith(ConstantesCasServer.PREFIX_LOGIN_DEP)) {
                LOGGER.info("login de profil : correspondant deploiement");
                String correspondantLoginStr = username.substring(ConstantesCasServer.PREFIX_LOGIN_DEP.length());
                String assisteLoginStr = null;
                PersonneDto userAssiste = null;
                boolean isAssistance = false;
                boolean isAdminAssiste = false;
                
                // Assistance stays off unless the ASSISTANCE property is present and parses as
                // true; any other text counts as false.
                ConfigAppli configAppli = (ConfigAppli) SpringFactory.getInstance().getClassPathXmlApplicationContext().getBean("configAppli");
                String assistanceAutoriseStr = configAppli.getProprieteStr(ConstantesCasServer.ASSISTANCE);
                Boolean isAssistanceAutorise = false;
                if (assistanceAutoriseStr != null)
                {
                    isAssistanceAutorise = Boolean.parseBoolean(assistanceAutoriseStr);
                }

                // detecte le mode assistance (correspondant@assiste)
                // Si la propriete n'est pas activee, on interdit le mode assistance
                if (isAssistanceAutorise && correspondantLoginStr.contains("@")) {
                    // Example: "corr@asst" gives correspondent "corr" and assisted person "asst";
                    // with a further "@", any text after it is ignored.
                    String[] loginTab = correspondantLoginStr.split("@");
                    correspondantLoginStr = loginTab[0];
                    assisteLoginStr = loginTab[1];
                    isAssistance = true;
                }
                // The password is always checked against the correspondent's account. In
                // assistance mode only the resulting session identity becomes the assisted
                // person's.
                PersonneDto user = this.personneBusiness.getInfoConnectionPersonneFromLogin(correspondantLoginStr);
                
                if (isAssistance) {
                    // le login de l'assiste peut porter le prefixe administrateur
                    if (assisteLoginStr.startsWith(ConstantesCasServer.PREFIX_LOGIN_ADL)) {
                        assisteLoginStr = assisteLoginStr.substring(ConstantesCasServer.PREFIX_LOGIN_ADL.length());
                    }
                    userAssiste = this.personneBusiness.getInfoConnectionPersonneFromLogin(assisteLoginStr);
                    // Any failure here, including an assisted login that was not found, treats the
                    // assisted person as not being a local administrator.
                    try {
                        isAdminAssiste = this.personneBusiness.isAdministrateurLocal(userAssiste.getPersonneId(), codePorteur);
                    } catch (Exception e) {
                        isAdminAssiste = false;
                    }
                }
                
                // From here on, the suspension date and stored password come from the
                // porteur-specific record. Only suspension is tested in this branch.
                user = this.personneBusiness.getPersonneDto(user.getPersonneId(), codePorteur);
                try {
                    if (user != null && user.getDateSuspension() == null) {
                        String password = "";
                        if (!authentifieViaShib) {
                            // un mot de passe de 24 caracteres est stocke chiffre en MD5
                            if (user.getMotPasse().length() == ConstantesCasServer.LONGUEUR_MD5) {
                                password = CryptageUtils.md5(credentials.getPassword());
                            } else {
                                password = credentials.getPassword();
                            }
                        }
                        // With Shibboleth, the password stays empty and is never compared.
                        if (authentifieViaShib || (password.equals(user.getMotPasse()))) {
                            if (isAssistance) {
                                // mise a jour du username de l'utilisateur
                                // l'id recupere est celui de l'utilisateur assiste
                                if (isAdminAssiste) {
                                    credentials.setUsername("AL" + userAssiste.getPersonneId());
                                } else {
                                    credentials.setUsername("UT" + userAssiste.getPersonneId());
                                }
                            } else {
                                credentials.setUsername("CD" + user.getPersonneId());
                            }
                            return true;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Erreur de traitement", e);
                    return false;
                }
                return false;

            } else if (username.startsWith(ConstantesCasServer.PREFIX_LOGIN_ADL)) {
                LOGGER.info("login de profil : administrateur local");
                String usernameAdl = username.substring(ConstantesCasServer.PREFIX_LOGIN_ADL.length());
                LOGGER.debug("usernameAdl [" + usernameAdl + "]");
                // The password is compared against this login record, while suspension, deletion
                // and rights are read for the porteur.
                PersonneDto user = personneBusiness.getInfoConnectionPersonneFromLogin(usernameAdl);
                if (user != null) {
                    LOGGER.debug("user.personneId [" + user.getPersonneId() + "]");
                    PersonneDto personneDto = this.personneBusiness.getPersonneDto(user.getPersonneId(), codePorteur);
                    LOGGER.debug("personneDto.login [" + personneDto.getLogin() + "]");
                    // Test de suspension ou de suppression du compte
                    if (!(personneDto.getDateSuspension() != null || personneDto.getDateSuppression() != null)) {
                        String password = "";
                        if (!authentifieViaShib) {
                            // un mot de passe de 24 caracteres est stocke chiffre en MD5
                            if (user.getMotPasse().length() == ConstantesCasServer.LONGUEUR_MD5) {
                                password = CryptageUtils.md5(credentials.getPassword());
                            } else {
                                password = credentials.getPassword();
                            }
                        }

                        boolean isAdminLocal = false;
                        try {
                            // A failing rights check counts as no rights rather than as an error.
                            isAdminLocal = this.personneBusiness.isAdministrateurLocal(user.getPersonneId(), codePorteur);
                            LOGGER.debug("isAdminLocal [" + isAdminLocal + "]");
                        } catch (Exception e) {
                            isAdminLocal = false;
                        }
                        // Both must hold, so a correct password without local administrator rights
                        // falls through to the final false.
                        if ((authentifieViaShib || (password.equals(user.getMotPasse()))) && isAdminLocal) {
                            credentials.setUsername("AL" + user.getPersonneId());
                            return true;
                        }
                    } else {
                        LOGGER.error("compte suspendu");
                    }
                }

            } else {
                LOGGER.info("login de profil : utilisateur normal");
                PersonneDto user = personneBusiness.getInfoConnectionPersonneFromLogin(username);
                if (user != null) {
                    PersonneDto personneDto = personneBusiness.getPersonneDto(user.getPersonneId(), codePorteur);
                    // A suspended account is refused. A deleted one may continue only if its
                    // charter is accepted for the porteur.
                    if (personneDto.getDateSuspension() == null) {
                        
                        // compte supprime et charte non acceptee : on sort
                        if (personneDto.getDateSuppression() != null) {
                            if (!personneBusiness.isCharteAccepte(personneDto.getPersonneId(), Requestutils.getPorteurFromRequest(request))) {
                                LOGGER.error("Erreur utilisateur suspendu");
                                return false;
                            }
                        }
                        
                    } else {
                        return false;
                    }
                    
                    // Accounts with the administrator profile are refused on this unprefixed path
                    // and must use the administrator prefix.
                    if (personneDto.isProfilEtab(ProfilEnum.PROFIL_UTILISATEUR_ADMINISTRATEUR, null)) {
                        return false;
                    }

                    String password = "";
                    if (!authentifieViaShib) {
                        // un mot de passe de 24 caracteres est stocke chiffre en MD5
                        if (user.getMotPasse().length() == ConstantesCasServer.LONGUEUR_MD5) {
                            password = CryptageUtils.md5(credentials.getPassword());
                        } else {
                            password = credentials.getPassword();
                        }
                    }
                    if (authentifieViaShib || (password.equals(user.getMotPasse()))) {
                        credentials.setUsername("UT" + user.getPersonneId());
                        try {
                            // The username is already rewritten, yet a failed update of the
                            // connection date still rejects the login.
                            this.personneBusiness.majDateConnexionPersonneId(personneDto.getPersonneId(), personneDto.getDateConnexion());
                            return true;
                        } catch (Exception e) {
                            LOGGER.error("Erreur Mise \ufffd jour", e);
                            return false;
                        }
                    }
                }
            }

        } catch (Exception e) {
            LOGGER.error("Erreur de traitement", e);
            return false;
        }

        // Reached when a lookup gives null or an administrator login fails its password or rights
        // checks.
        return false;
    }
}
