/*
 * Renders the portal validation response: it takes the last chained principal id and splits it
 * into a user type and a numeric id. It then writes an XML answer holding a user value and a UID,
 * using the begin, user, UID and end helpers inherited from the parent view, in that order.
 */
package org.valnorex.socle.cas.validation.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.validation.Assertion;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.web.view.AbstractCasEntServiceSuccessView;

/**
 * Envoie les informations dont le portail a besoin
 */
public class CasPortalSuccessView
        extends AbstractCasEntServiceSuccessView {

    @Override
    @SuppressWarnings("unchecked")
    protected void renderMergedOutputModel(
            Map model,
            HttpServletRequest request,
            HttpServletResponse response)
            throws Exception {
        Assertion assertion = getAssertionFrom(model);
        int sizeList = assertion.getChainedAuthentications().size();
        String principalId = assertion.getChainedAuthentications().get(sizeList - 1).getPrincipal().getId();
        String userType = principalId.substring(0, ConstantesCasServer.LONGUEUR_USERTYPE);
        // The part after the type prefix must be numeric, otherwise NumberFormatException
        // propagates before any output.
        Long userId = new Long(principalId.substring(ConstantesCasServer.LONGUEUR_USERTYPE));

        response.setContentType("text/xml; charset=UTF-8");

        String userValue = userType;
        if ("CD".equals(userType)) {
            // For type "CD" the RNE code from the model is appended with a trailing comma, so an
            // RNE "X" gives "CDX,"; a missing model entry gives "CDnull," through string
            // concatenation.
            userValue = userType + ((String) model.get(ConstantesCasServer.MODEL_RNE_CD)) + ",";
        }

        StringBuilder reponseCas = new StringBuilder();

        // préparation de la réponse
        addBeginReponse(reponseCas);
        // 1) attribut user et UID
        addUser(reponseCas, userValue, userId);
        addUID(reponseCas, userId);
        // fin de la réponse
        addEndReponse(reponseCas);

        log.debug(reponseCas.toString());
        response.getWriter().print(reponseCas);

    }
}
