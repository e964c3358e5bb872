/*
 * Answers an AJAX request with the establishments (EtablissementDto) of the porteur read from the
 * request, filtered by name when the request carries a name parameter. handleRequestInternal reads
 * the porteur and the parameter, and getEtablissements chooses between the name-based query and
 * the full query. The resulting list goes into the model of the configured ajaxView.
 */
package org.valnorex.socle.cas.web;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.valnorex.socle.api.annuaire.business.EtablissementBusiness;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public class AjaxDeployController extends AbstractController
{

    private String ajaxView;

    /**
     * Fetched from the SpringFactory context when the controller is instantiated, so that context
     * must be loadable at that point, and a missing bean makes construction fail.
     */
    private EtablissementBusiness etablissementBusiness =
            (EtablissementBusiness) SpringFactory.getInstance()
                    .getClassPathXmlApplicationContext().getBean("etablissementBusiness");

    @Override
    protected ModelAndView handleRequestInternal(
            HttpServletRequest request, HttpServletResponse response) throws Exception
    {
        String codePorteur = Requestutils.getPorteurFromRequest(request);
        String nomEtablissementRequestStr  = request.getParameter(ConstantesCasServer.AJAX_DEPLOY_ATTRIBUTE_ETAB);
        
        ModelAndView success = new ModelAndView(this.ajaxView);
        
        // Business exceptions are not caught here and propagate out of handleRequestInternal.
        List<EtablissementDto> etablissementDtoList = getEtablissements(nomEtablissementRequestStr, codePorteur);
        success.addObject(ConstantesCasServer.AJAX_DEPLOY_ATTRIBUTE_LISTETAB, etablissementDtoList);

        return success;
    }

    public String getAjaxView() {
        return ajaxView;
    }

    public void setAjaxView(String ajaxView) {
        this.ajaxView = ajaxView;
    }

    public List<EtablissementDto> getEtablissements(String debutNomStr, String codePorteur) throws ServiceTechniqueException, ServiceFonctionnelleException {
        List<EtablissementDto> listEtablissement = new ArrayList<EtablissementDto>();
        // A null parameter and an empty parameter both mean no filter. For example, an absent
        // parameter lists every establishment of the porteur, while "Lyc" is passed to the
        // name-based query.
        if (debutNomStr != null && debutNomStr.length() > 0) {
            listEtablissement = etablissementBusiness.getEtablissementDtoListParNom(debutNomStr, codePorteur);
        } else {
            listEtablissement = etablissementBusiness.getEtablissementDtoList(codePorteur);
        }

        return listEtablissement;
    }
}
