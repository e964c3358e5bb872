/*
 * Tests the memcached ticket registry against a server on the local default port. One test checks
 * that tickets written by one registry instance can be read back by a fresh instance after the
 * first is destroyed, and that deletion reports whether anything was removed. The other checks
 * that the tracked TGT id list forgets expired ids and can be read while another thread adds to
 * it.
 */
package org.valnorex.socle.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.jasig.cas.authentication.ImmutableAuthentication;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.jasig.cas.authentication.principal.SimpleWebApplicationServiceImpl;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.TicketGrantingTicketImpl;
import org.jasig.cas.ticket.support.TimeoutExpirationPolicy;
import org.junit.Test;

/** Le registre de tickets dans memcached (127.0.0.1:11211), tel que ticketRegistry.xml le construit. */
public class MemCacheTicketRegistryTest {

  private static MemCacheTicketRegistry registre() {
    // These two durations equal the lifetimes of the TGT and ST expiration policies built in the
    // first test.
    MemCacheTicketRegistry registre = new MemCacheTicketRegistry(7200000L, 300000L, new String[] {"127.0.0.1:11211"});
    registre.setSynchronizeUpdatesToRegistry(true);
    return registre;
  }

  @Test
  public void lesTicketsSurviventAuRedemarrageDuServeur() throws Exception {
    // System.nanoTime makes the ids unique across runs against a shared memcached, where entries
    // from earlier runs may still be stored.
    String id = "TGT-" + System.nanoTime() + "-test";
    MemCacheTicketRegistry avant = registre();
    TicketGrantingTicket tgt = new TicketGrantingTicketImpl(id,
        new ImmutableAuthentication(new SimplePrincipal("UT1"), null), new TimeoutExpirationPolicy(7200000));
    avant.addTicket(tgt);
    ServiceTicket st = tgt.grantServiceTicket("S" + id, new SimpleWebApplicationServiceImpl("http://www.ent.test/app"),
        new TimeoutExpirationPolicy(300000), false);
    avant.addTicket(st);
    // Two tickets were added, but getTickets counts only one here.
    assertEquals(1, avant.getTickets().size());
    avant.destroy();

    MemCacheTicketRegistry apres = registre();
    TicketGrantingTicket relu = (TicketGrantingTicket) apres.getTicket(id);
    assertEquals("UT1", relu.getAuthentication().getPrincipal().getId());
    assertEquals(id, ((ServiceTicket) apres.getTicket("S" + id)).getGrantingTicket().getId());
    // The fresh instance finds both tickets by id, yet its getTickets list starts empty.
    assertTrue(apres.getTickets().isEmpty());

    assertTrue(apres.deleteTicket(id));
    assertNull(apres.getTicket(id));
    assertFalse(apres.deleteTicket(id));
    apres.destroy();
  }

  @Test
  public void lesIdsDesTicketsExpiresSontOubliesEtLaListeSupporteLesAccesSimultanes() throws Exception {
    final MemCacheTicketRegistry registre = new MemCacheTicketRegistry(1000L, 1000L, new String[] {"127.0.0.1:11211"});
    registre.setSynchronizeUpdatesToRegistry(true);
    registre.addTicket(tgt());
    // 2100 ms is more than twice the 1000 ms lifetimes, so the first ticket has expired before the
    // second is added, and only the second id stays listed.
    Thread.sleep(2100);
    registre.addTicket(tgt());
    assertEquals(1, registre.tgtIdList.size());

    Thread ajouts = new Thread(new Runnable() {
      public void run() {
        for (int i = 0; i < 300; i++) {
          registre.addTicket(tgt());
        }
      }
    });
    ajouts.start();
    // Calls getTickets in a loop while the other thread adds 300 tickets; the test fails only if
    // this loop throws.
    while (ajouts.isAlive()) {
      registre.getTickets();
    }
    registre.destroy();
  }

  private static TicketGrantingTicket tgt() {
    return new TicketGrantingTicketImpl("TGT-" + System.nanoTime() + "-test",
        new ImmutableAuthentication(new SimplePrincipal("UT1"), null), new TimeoutExpirationPolicy(1000));
  }
}
