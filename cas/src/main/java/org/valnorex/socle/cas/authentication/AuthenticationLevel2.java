/*
 * Checks the second factor on a username that AuthenticationLevel1 has already rewritten,
 * splitting it into a profile prefix of LONGUEUR_USERTYPE characters and a numeric personne id.
 * Only the UT profile is checked further, and within it only education staff (isPersEducNat) must
 * match a second password. Their consecutive failures are stored in nombreIdentificationKO, which
 * resets to 0 on success. Once the count reaches NB_IDENTIFICATION_KO, even the correct password
 * is refused. Every other profile, and every non-staff UT user, passes.
 */
package org.valnorex.socle.cas.authentication;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.handler.support.AbstractUsernamePasswordAuthenticationHandler;
import org.jasig.cas.authentication.principal.UsernamePasswordCredentials;
import org.valnorex.socle.api.annuaire.business.PersEducNatBusiness;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.utils.CryptageUtils;
import org.valnorex.socle.core.utils.log.Logger;

public class AuthenticationLevel2 extends AbstractUsernamePasswordAuthenticationHandler {

    public static final Logger LOGGER = Logger.getLogger(AuthenticationLevel2.class);

    private PersEducNatBusiness persEducNatBusiness = null;

    public AuthenticationLevel2() {
        super();
        this.persEducNatBusiness =
                (PersEducNatBusiness) SpringFactory.getInstance().getClassPathXmlApplicationContext()
                        .getBean("persEducNatBusiness");
    }

    @Override
    public boolean authenticateUsernamePasswordInternal(final UsernamePasswordCredentials credentials) {
        String username = credentials.getUsername();
        String password = credentials.getPassword();
        // A username too short to hold the profile is refused here, so the substrings below cannot
        // throw.
        if (username.length() < ConstantesCasServer.LONGUEUR_USERTYPE) {
            return false;
        }
        // Example: with a prefix length of 2, "UT42" gives profile "UT" and id "42".
        String profilUser = getProfil(username);
        String idUser = getUserId(username);

        LOGGER.info("L'utilsiateur en cours d'authentification est " + username + " / " + idUser);
        if (profilUser.equals("UT")) {
            try {
                // A non-numeric id makes the Long constructor throw, which is handled by the catch
                // below.
                if (persEducNatBusiness.isPersEducNat(new Long(idUser))) {
                    LOGGER.info("L'utilsiateur " + idUser + " est un personnel d'\ufffdducation");
                    PersEducNatDto persEducNatDto = persEducNatBusiness.getPersEducNatDtoParId(new Long(idUser));
                    String passwordUser = "";
                    if (persEducNatDto.getSecondPassword().length() == ConstantesCasServer.LONGUEUR_MD5) {
                        passwordUser = CryptageUtils.md5(password);
                    } else {
                        passwordUser = password;
                    }
                    // Example: with a limit of 3, a match succeeds while the counter is 0, 1 or 2.
                    // From 3 on, every attempt is refused and the counter keeps rising.
                    if (passwordUser.equals(persEducNatDto.getSecondPassword()) && persEducNatDto.getNombreIdentificationKO() < ConstantesCasServer.NB_IDENTIFICATION_KO) {
                        LOGGER.info("L'utilsiateur " + idUser + " a r\ufffdussi sa connexion");
                        // Success clears the failure count before the record is saved.
                        persEducNatDto.setNombreIdentificationKO(0);
                        persEducNatDto.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
                        persEducNatBusiness.majPersEducNatDto(persEducNatDto);
                        return true;
                    } else {
                        LOGGER.info("L'utilsiateur " + idUser + " n'a pas r\ufffdussi sa connexion");
                        // Every refusal, including one caused only by the lock, adds one failure
                        // and saves it.
                        int nbechec = persEducNatDto.getNombreIdentificationKO();
                        nbechec++;
                        persEducNatDto.setNombreIdentificationKO(nbechec);
                        persEducNatDto.setRelDisciplineFonctionEtablissementPersEducNatDtoList(null);
                        persEducNatBusiness.majPersEducNatDto(persEducNatDto);
                        return false;
                    }
                } else {
                    LOGGER.info("L'utilsiateur " + idUser + " n'est pas un personnel d'\ufffdducation");
                    // Users outside education staff have no second password and pass this step.
                    return true;
                }
            } catch (Exception e) {
                LOGGER.error("Erreur lors de la r\ufffdcup\ufffdration de l'utilisateur", e);
                // sans second mot de passe saisi, l'action de la calculette a juge qu'aucun n'etait demande
                return password == null;
            }
        }
        // Profiles other than UT, such as the AL and CD codes set by AuthenticationLevel1, pass
        // without a second password.
        LOGGER.info("L'utilsiateur " + idUser + " est un administrateur ou un correspondant d\ufffdploiement");
        return true;

    }

    // ************************************************************************************
    // Methodes privees
    // ************************************************************************************

    /**
     * Recuperation du profil dans l'userId
     * 
     * @return profil
     **/
    private String getProfil(String userId) {
        return userId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
    }

    /**
     * Recuperation du userId sans le profil
     * 
     * @return userId
     */
    private String getUserId(String userId) {
        return userId.substring(ConstantesCasServer.LONGUEUR_USERTYPE);
    }

}
