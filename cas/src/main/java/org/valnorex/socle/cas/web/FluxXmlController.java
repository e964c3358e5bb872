/*
 * Fetches an XML feed from a remote HTTPS service on behalf of the logged-in user and hands its
 * text to a view. handleRequestInternal picks a URL suffix from the porteur code and reads proxy
 * settings from the ConfigAppli bean. It opens the connection directly or through an HTTP proxy
 * according to isProxyException, forwards the user's AUTHTGC cookie found by getCookieValue, and
 * concatenates the response lines. The result goes into the FLUX model attribute of serviceView. A
 * failure during the fetch is logged and leaves FLUX holding whatever was read before it, possibly
 * an empty string.
 */
package org.valnorex.socle.cas.web;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.inspektr.common.ioc.annotation.NotNull;
import org.jasig.cas.CentralAuthenticationService;
import org.jasig.cas.web.support.CookieRetrievingCookieGenerator;
import org.valnorex.socle.cas.CnsTrustManager;
import org.valnorex.socle.cas.util.ConstantesCasServer;
import org.valnorex.socle.cas.util.Requestutils;
import org.valnorex.socle.cas.util.SpringFactory;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.core.utils.log.Logger;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.mvc.AbstractController;

public final class FluxXmlController
extends AbstractController {

    public static final Logger LOGGER = Logger.getLogger(FluxXmlController.class);

    @NotNull
	private CentralAuthenticationService centralAuthenticationService;

	@NotNull
    private CookieRetrievingCookieGenerator ticketGrantingTicketCookieGenerator;

	@NotNull
	private CookieRetrievingCookieGenerator warnCookieGenerator;

	@NotNull
	private String serviceView;

    /**
     * Name of the incoming cookie whose value is copied into the outgoing Cookie header.
     */
    private static String nomCookieStr = "AUTHTGC" ;

	private boolean followServiceRedirects;


    public FluxXmlController() {
        // A cache period of 0 makes Spring's WebContentGenerator send no-cache headers, so each
        // request fetches the feed afresh.
        setCacheSeconds(0);
    }


    @Override
	protected ModelAndView handleRequestInternal(final HttpServletRequest request,
			final HttpServletResponse response) throws Exception {

    	ticketGrantingTicketCookieGenerator.retrieveCookieValue(request);
 
        StringBuffer res = new StringBuffer() ;
        BufferedReader in = null;

        try
        {
            String myCookie = nomCookieStr+"=";

            // If the porteur is null, the equals calls below throw NullPointerException, which the
            // catch turns into an empty FLUX.
            String codePorteurStr = Requestutils.getPorteurFromRequest(request);
                LOGGER.debug("codePorteurStr ["+codePorteurStr+"]") ;

            // A porteur code not listed below leaves the base URL without a suffix, and the
            // request is still sent to that URL.
            String urlStr = "https://www.e-interforum.com/auth/casservice/fluxxmlext/aas/" ;
            if(codePorteurStr.equals("CRIF")){
                urlStr += "63";
            } else if (codePorteurStr.equals("CG93")) {
                urlStr += "65";
            } else if (codePorteurStr.equals("CG95")) {
                urlStr += "67";
            } else if (codePorteurStr.equals("CG77")) {
                urlStr += "69";
            }  else if (codePorteurStr.equals("CRAQ")) {
                urlStr += "73";
            }   else if (codePorteurStr.equals("CRLI")) {
                urlStr += "71";
            }   
            else if (codePorteurStr.equals("PCRIF")) {
                urlStr += "79";
            }   
            else if (codePorteurStr.equals("PCG93")) {
                urlStr += "81";
            }   
            else if (codePorteurStr.equals("PCRLI")) {
                urlStr += "83";
            }
            else if (codePorteurStr.equals("PCRRA")) {
                urlStr += "85";
            }else if (codePorteurStr.equals("TEST")) {
                urlStr += "54";
            }

            LOGGER.debug("urlStr ["+urlStr+"]") ;

            URL url = new URL(urlStr) ;

            ConfigAppli configAppli = (ConfigAppli) SpringFactory.getInstance()
                .getClassPathXmlApplicationContext().getBean("configAppli");
            String useProxyStr = configAppli.getProprieteStr(ConstantesCasServer.USE_PROXY);
            LOGGER.debug("useProxyStr [" + useProxyStr + "]");
            String proxyExceptionsStr = configAppli.getProprieteStr(ConstantesCasServer.PROXY_EXCEPTIONS);
            LOGGER.debug("proxyExceptionsStr [" + proxyExceptionsStr + "]");
                
            URLConnection urlConn;

            // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
            // different value connects directly. Because && short-circuits, the exception list is
            // only read when the proxy is enabled.
            if(Boolean.parseBoolean(useProxyStr) && !isProxyException(url.getHost(), proxyExceptionsStr)) {
                String proxyServerStr = configAppli.getProprieteStr(ConstantesCasServer.PROXY_SERVER);
                String proxyPortStr = configAppli.getProprieteStr(ConstantesCasServer.PROXY_PORT);     
                // A non-numeric port makes Integer.parseInt throw, which the catch turns into an
                // empty FLUX.
                InetSocketAddress proxyAdress = new InetSocketAddress(proxyServerStr, Integer.parseInt(proxyPortStr));
                Proxy proxy = new Proxy(Proxy.Type.HTTP, proxyAdress);
                LOGGER.debug("Proxy set : " + proxy.address().toString());
                urlConn = url.openConnection(proxy);
            } else {
                urlConn = url.openConnection();
            }


            // When the user has no such cookie, the header is sent as "AUTHTGC=" with an empty
            // value.
            myCookie += getCookieValue(request.getCookies(), nomCookieStr, "");
            LOGGER.debug("Cookie [" + nomCookieStr + "] set");
            urlConn.setRequestProperty("Cookie", myCookie) ;


            in = new BufferedReader(
                                    new InputStreamReader(
                                    urlConn.getInputStream(), "UTF-8"));
            String line;

            // readLine strips line terminators, so the lines are joined with no separator: a body
            // with "<a>" and "<b>" on two lines becomes "<a><b>".
            while ((line = in.readLine()) != null)
            {
                res.append(line) ;
                LOGGER.debug(line) ;
            }

        }
        catch (Exception e)
        {
            // The handler does not rethrow, so the view is still rendered with the text appended
            // before the failure.
            LOGGER.error("Erreur lors de la lecture du flux",e);
        }
        finally
        {
            // in stays null when opening the connection or the stream failed, leaving nothing to
            // close. An IOException from close itself propagates out of the handler.
            if (in != null) {
                in.close();
            }
        }

        ModelAndView success = new ModelAndView(this.serviceView);
        success.addObject("FLUX", res.toString());

        return success;
    }

    /**
     * Matches hostname against a comma-separated exception list after removing all spaces. Entries
     * containing * become regular expressions. Because dots are escaped before * is expanded,
     * "*.intra.local" becomes ".*\.intra\.local", which matches "srv.intra.local" but not
     * "intra.local". Entries without * must equal the host exactly. An empty hostname is never an
     * exception, and proxyExceptions must be non-null whenever hostname is non-empty.
     */
    public boolean isProxyException(String hostname, String proxyExceptions) {
        if(StringUtils.isNotEmpty(hostname)) {
            String[] exceptions = proxyExceptions.replace(" ", "").split(",");
            for (String exception : exceptions) {
                if(StringUtils.isNotEmpty(exception) && exception.contains("*")) {
                    String exceptionPattern = exception.replace(".", "\\.").replace("*", ".*");
                    Pattern pattern = Pattern.compile(exceptionPattern);
                    Matcher matcher = pattern.matcher(hostname);
                    if (matcher.matches()) {
                        return true;
                    }
                } else if(hostname.equals(exception)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void setTicketGrantingTicketCookieGenerator(final CookieRetrievingCookieGenerator ticketGrantingTicketCookieGenerator) {
        this.ticketGrantingTicketCookieGenerator = ticketGrantingTicketCookieGenerator;
    }

    public void setWarnCookieGenerator(final CookieRetrievingCookieGenerator warnCookieGenerator) {
        this.warnCookieGenerator = warnCookieGenerator;
    }

    public void setCentralAuthenticationService(final CentralAuthenticationService centralAuthenticationService) {
        this.centralAuthenticationService = centralAuthenticationService;
    }

    public void setFollowServiceRedirects(final boolean followServiceRedirects) {
        this.followServiceRedirects = followServiceRedirects;
    }

    public void setServiceView(final String serviceView) {
        this.serviceView = serviceView;
    }

    /**
     * Builds an SSL context whose only trust manager is a CnsTrustManager and installs its socket
     * factory as the JVM-wide default for HttpsURLConnection. Every HTTPS connection opened
     * afterwards through that class, in any thread, then relies on that manager's certificate
     * checks.
     */
    private static void trustAllHttpsCertificates() throws Exception {


        javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[1];

        javax.net.ssl.TrustManager tm = new CnsTrustManager();

        trustAllCerts[0] = tm;

        javax.net.ssl.SSLContext sc = javax.net.ssl.SSLContext.getInstance("SSL");

        sc.init(null, trustAllCerts, null);

        javax.net.ssl.HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());

    }

    /**
     * Returns the value of the first cookie whose name equals cookieName, scanning in array order.
     * A null array or no match gives defaultValue, and cookieName must not be null.
     */
    public static String getCookieValue(Cookie[] cookies, String cookieName, String defaultValue) {
       if (cookies == null)
         return defaultValue;
       for(int i=0; i<cookies.length; i++) {
         Cookie cookie = cookies[i];
         if (cookieName.equals(cookie.getName()))
           return(cookie.getValue());
       }
       return defaultValue;
    }

}
