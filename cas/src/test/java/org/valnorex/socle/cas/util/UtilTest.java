/*
 * Unit tests of static helpers: mail syntax check, counting non-empty strings, string cleanup, the
 * carrier read from a request header, and key/value parsing of a service URL held in a request
 * parameter.
 */
package org.valnorex.socle.cas.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class UtilTest {

  @Test
  public void verifMailAccepteLesAdressesBienFormeesQuelleQueSoitLaCasse() {
    assertTrue(MailUtil.verifMail("jean.dupont@ent.test"));
    assertTrue(MailUtil.verifMail("J_D+x@Ecole.Academie.fr"));
    assertFalse(MailUtil.verifMail("jean.dupont"));
    assertFalse(MailUtil.verifMail("jean@ent"));
    // A top-level part containing a digit is rejected, as is a domain with no dot.
    assertFalse(MailUtil.verifMail("jean@ent.museum1"));
    assertFalse(MailUtil.verifMail("jean dupont@ent.test"));
  }

  @Test
  public void onlyOneisNotEmptyCompteLesChainesRenseignees() {
    // True only for exactly one non-empty entry. Both null and "" count as empty, so two non-empty
    // entries also give false.
    assertTrue(StringUtil.onlyOneisNotEmpty(Arrays.asList("", null, "x")));
    assertFalse(StringUtil.onlyOneisNotEmpty(Arrays.asList("", null)));
    assertFalse(StringUtil.onlyOneisNotEmpty(Arrays.asList("x", "y")));
  }

  @Test
  public void clearStringRemplaceLesAccentsPerdusEtLesTirets() {
    // Leading and trailing dashes vanish and an inner dash becomes a space.
    assertEquals("abc def", StringUtil.clearString("-abc-def-"));
    // The replacement character U+FFFD is turned into "a".
    assertEquals("hala", StringUtil.clearString("h\ufffdla"));
  }

  @Test
  public void porteurLuDansLEnteteSinonCrif() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    // Without an ENT_PORTEUR header the carrier defaults to CRIF.
    assertEquals("CRIF", Requestutils.getPorteurFromRequest(request));
    request.addHeader("ENT_PORTEUR", "TEST");
    assertEquals("TEST", Requestutils.getPorteurFromRequest(request));
  }

  @Test
  public void parametresDeLUrlDeServiceGardentLesPairesCompletes() {
    MockHttpServletRequest request = new MockHttpServletRequest();
    assertTrue(Requestutils.getParamMapFromRequest(request, "TARGET").isEmpty());
    request.addParameter("TARGET", "http://portail/p?codeServiceClient=camp&codeRneEnt=0750001A&vide=&a=b=c");
    Map<String, String> parametres = Requestutils.getParamMapFromRequest(request, "TARGET");
    // Only complete key=value pairs are kept: "vide=" has an empty value and "a=b=c" has two "="
    // signs, so 2 of the 4 remain.
    assertEquals(2, parametres.size());
    assertEquals("camp", parametres.get("codeServiceClient"));
    assertEquals("0750001A", parametres.get("codeRneEnt"));
  }
}
