/*
 * Writes an XML string already prepared in the model under "FLUX" as the HTTP response body. The
 * body is sent with an XML, UTF-8 content type.
 */
package org.valnorex.socle.cas.web.view;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.web.view.AbstractCasView;

/**
 * Vue pour les services externes qui renvoient du XML
 *
 */
public class ServiceXMLView  extends AbstractCasView {

    @Override
    protected void renderMergedOutputModel(Map model,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
            throws Exception {
        // A missing key gives null, which println writes as the text "null".
        String reponseXML = (String) model.get("FLUX");
        log.debug(reponseXML);
        // Set before getWriter so the writer uses UTF-8.
        response.setContentType("text/xml; charset=UTF-8");
        response.getWriter().println(reponseXML);
    }
}
