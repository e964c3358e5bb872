/*
 * Reads request data: a carrier code from a header, with a fixed fallback, and the query
 * parameters of a service URL passed as a request parameter, returned as a map.
 */
package org.valnorex.socle.cas.util;

import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

public class Requestutils {

  public static String getPorteurFromRequest(HttpServletRequest request) {
    String codePorteur = request.getHeader("ENT_PORTEUR");
    if (codePorteur == null) {
      // Used only when the ENT_PORTEUR header is absent; an empty header value is returned as is.
      codePorteur = "CRIF";
    }
    return codePorteur;
  }

  public static HashMap<String, String> getParamMapFromRequest(HttpServletRequest request, String serviceParamStr) {
    HashMap<String, String> paramMap = new HashMap<String, String>();
    //url de service passé en param
    String serviceUrlStr = request.getParameter(serviceParamStr);
    System.out.println("serviceUrlStr : " + serviceUrlStr);
    if(null != serviceUrlStr && !"".equals(serviceUrlStr)){
      int i = serviceUrlStr.indexOf("?");
      if(i > -1){
        //chaine de param
        String queryStringStr = serviceUrlStr.substring(i+1);
        System.out.println("queryStringStr : " + queryStringStr);
        StringTokenizer queryStringTokenizer = new StringTokenizer (queryStringStr, "&");
        String paramStr = "";
        StringTokenizer paramValueTokenizer = null;
        while (queryStringTokenizer.hasMoreTokens()) {
          paramValueTokenizer = new StringTokenizer (queryStringTokenizer.nextToken(), "=");
          // StringTokenizer drops empty tokens, so only exact name=value pairs count:
          // "x=1&y=&=2&a=b=c" yields just x=1, since "y=" and "=2" give one token and "a=b=c"
          // gives three. Values are not URL-decoded, and a repeated name keeps its last value.
          if(paramValueTokenizer.countTokens() == 2){
            paramStr = paramValueTokenizer.nextToken();
            if(null != paramStr && !"".equals(paramStr)){
              System.out.println("Param found : " + paramStr);
              paramMap.put(paramStr, paramValueTokenizer.nextToken());
            }
          }
        }
      }

    }
    return paramMap;
  }

}
