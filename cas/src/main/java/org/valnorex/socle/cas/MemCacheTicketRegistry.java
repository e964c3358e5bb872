/*
 * Stores CAS tickets in memcached, keyed by ticket id, with a per-kind expiry in seconds:
 * tgtTimeout for ticket-granting tickets and stTimeout for service tickets. Writes are
 * asynchronous, and handleSynchronousRequest waits for them only when synchronizeUpdatesToRegistry
 * is set. memcached cannot list its keys, so tgtIdList keeps the ticket-granting ids and their
 * last write time in this process, letting getTickets fetch them back one by one. Ids are added by
 * addTicket, pruned there once older than tgtTimeout, refreshed by updateTicket and removed by
 * deleteTicket. destroy closes the client, and the registry is unusable after that.
 */
package org.valnorex.socle.cas;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import net.spy.memcached.MemcachedClient;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.inspektr.common.ioc.annotation.GreaterThan;
import org.jasig.cas.ticket.ServiceTicket;
import org.jasig.cas.ticket.Ticket;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.AbstractDistributedTicketRegistry;
import org.springframework.beans.factory.DisposableBean;

/**
 * Registre de tickets CAS stocke dans memcached.
 */
public final class MemCacheTicketRegistry extends AbstractDistributedTicketRegistry implements DisposableBean {

	protected final Log log = LogFactory.getLog(getClass());

	
	/**
	 * One client serves every operation; it is opened in the constructor and shut down in destroy.
	 */
	private final MemcachedClient client;

	/**
	 * TimeOut en second du ticket
	 */
	@GreaterThan(value = 0)
	private final int tgtTimeout;

	/**
	 * TimeOut en second du ticket
	 */
	@GreaterThan(value = 0)
	private final int stTimeout;

	/**
	 * While false, add and replace return as soon as the request is queued, and their outcome is
	 * never checked.
	 */
	private boolean synchronizeUpdatesToRegistry = false;
	// Ids des TicketGrantingTicket ajoutes, avec l'heure de leur dernier ajout ou mise a jour (memcached les
	// expire tgtTimeout secondes apres) ; partages par les requetes simultanees
	Map<String, Long> tgtIdList = new ConcurrentHashMap<String, Long>();

	/**
	 * Constructeur
	 * 
	 * @param hostnames
	 * @param tgtTimeout
	 * @param stTimeout
	 */
	public MemCacheTicketRegistry(final String[] hostnames, final int tgtTimeout, final int stTimeout) {

		this.tgtTimeout = tgtTimeout;
		this.stTimeout = stTimeout;

		final List<InetSocketAddress> addresses = new ArrayList<InetSocketAddress>();

		for (final String hostname : hostnames) {
			// Each entry must be "host:port"; for example, "localhost:11211" gives host localhost
			// and port 11211. An entry without a colon throws ArrayIndexOutOfBoundsException, and
			// a non-numeric port throws NumberFormatException.
			final String[] hostPort = hostname.split(":");
			addresses.add(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
		}

		try {
			client = new MemcachedClient(addresses);
		} catch (final IOException e) {
			// A client that cannot be opened aborts construction of the bean.
			throw new IllegalStateException(e);
		}
	}

	
	/**
	 * Timeouts here are in milliseconds and are cut to whole seconds: 7200000 gives 7200, and
	 * anything under 1000 gives 0.
	 */
	public MemCacheTicketRegistry(final long tgtTimeout, final long stTimeout, final String[] hostnames) {
		this(hostnames, (int) (tgtTimeout/1000), (int) (stTimeout/1000));

	}

	
	
	/**
	 * With synchronization on, any exception from get, whether a memcached error or an
	 * interruption, is discarded, so callers never learn that a write failed.
	 */
	private void handleSynchronousRequest(final Future f) {
		try {
			if (this.synchronizeUpdatesToRegistry) {
				f.get();
			}
		} catch (final Exception e) {
			// erreur ignoree
		}
	}

	@Override
	protected void updateTicket(final Ticket ticket) {
		if(ticket instanceof TicketGrantingTicket) {
			log.debug("Memcached | updateTicket " + ticket.getId() + " (TicketGrantingTicket).");
			// replace writes only if the key still exists, so an expired ticket is not recreated.
			// Likewise, the map replace only refreshes an id that is still tracked and never
			// re-adds a pruned one.
			handleSynchronousRequest(this.client.replace(ticket.getId(), this.tgtTimeout, ticket));
			tgtIdList.replace(ticket.getId(), System.currentTimeMillis());
		}
		
		if(ticket instanceof ServiceTicket) {
			log.debug("Memcached | updateTicket " + ticket.getId() + " (ServiceTicket).");
			handleSynchronousRequest(this.client.replace(ticket.getId(), this.stTimeout, ticket));
		}
	}

	@Override
	public void addTicket(final Ticket ticket) {
		if(ticket instanceof TicketGrantingTicket) {
			log.debug("Memcached | addTicket " + ticket.getId() + " (TicketGrantingTicket).");
			handleSynchronousRequest(this.client.add(ticket.getId(), this.tgtTimeout, ticket));
			// On conserve l'id du TicketGrantingTicket pour getTickets(), et on oublie ceux que memcached a expires
			final long expiration = System.currentTimeMillis() - this.tgtTimeout * 1000L;
			tgtIdList.values().removeIf(ajout -> ajout < expiration);
			tgtIdList.put(ticket.getId(), System.currentTimeMillis());
		}
		
		// A ticket of neither type is not stored at all.
		if(ticket instanceof ServiceTicket) {
			log.debug("Memcached | addTicket " + ticket.getId() + " (ServiceTicket).");
			handleSynchronousRequest(this.client.add(ticket.getId(), this.stTimeout, ticket));
		}
	}

	public boolean deleteTicket(final String ticketId) {
		log.debug("Memcached | deleteTicket " + ticketId + ".");
		final Future<Boolean> f = this.client.delete(ticketId);
		// The id is forgotten locally before the outcome is known, even if the delete fails.
		tgtIdList.remove(ticketId);
		try {
			return f.get().booleanValue();
		} catch (final Exception e) {
			this.log.error(e.getMessage(), e);
			return false;
		}
	}

	public Ticket getTicket(final String ticketId) {
		
		log.debug("Memcached | getTicket " + ticketId + ".");
		// Blocks until memcached answers; a missing or expired key gives null.
		final Ticket t = (Ticket) this.client.get(ticketId);

		if (t == null) {
			return null;
		}

		// Because needsCallback returns true, the base class wraps the ticket so that its later
		// changes are written back through updateTicket.
		return getProxiedTicketInstance(t);
	}

	/**
	 * L'implementation n'est geree que pour TicketGrantingTicket
	 */
	public Collection<Ticket> getTickets() {
		// Only ticket-granting tickets are returned. Each tracked id costs one memcached round
		// trip, and ids whose entry has expired give null and are skipped.
		ArrayList<Ticket> ticketList = new ArrayList<Ticket>();
		
		if(tgtIdList != null && tgtIdList.size() > 0 ) {
			// Iteration over the concurrent map is weakly consistent, so additions or deletions
			// made at the same time do not throw.
			for(String tgtId : tgtIdList.keySet()) {
				Ticket ticket = this.getTicket(tgtId);
				if(ticket != null) {
					ticketList.add(ticket);
				}
			}
		}
		
		return ticketList;
	}

	// Appele par Spring a la destruction du bean
	public void destroy() throws Exception {
		this.client.shutdown();
	}

	public void setSynchronizeUpdatesToRegistry(final boolean synchronizeUpdatesToRegistry) {
		this.synchronizeUpdatesToRegistry = synchronizeUpdatesToRegistry;
	}

	protected boolean needsCallback() {
		return true;
	}
}
