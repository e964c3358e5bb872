package org.valnorex.socle.cas.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.valnorex.socle.cas.util.ConstantesCasServer;

/**
 * Copie dans le modèle des vues de validation les paramètres spécifiques aux formulaires
 * (codeRneEnt, profilEnt, codeRneCd) reçus avec la requête.
 */
public class ParametresFormulaireInterceptor extends HandlerInterceptorAdapter {

  /**
   * Each entry is both a request parameter name and the model key it is copied to.
   */
  private static final String[] PARAMETRES = {ConstantesCasServer.MODEL_RNE_ENT,
      ConstantesCasServer.MODEL_PROFIL_ENT, ConstantesCasServer.MODEL_RNE_CD};

  @Override
  public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
      ModelAndView modelAndView) {
    // postHandle runs after the handler and before the view renders, so the copied values reach
    // the view. A null ModelAndView is skipped. A parameter present in the request overwrites a
    // model entry with the same key.
    for (String parametre : PARAMETRES) {
      if (modelAndView != null && request.getParameter(parametre) != null) {
        modelAndView.addObject(parametre, request.getParameter(parametre));
      }
    }
  }
}
