/*
 * Decides whether an incoming XMPP packet may pass, and throws PacketRejectedException through
 * rejeterPaquet when it may not. Subscription requests are checked against a directory reached
 * through Spring beans. Chat messages and MUC invitations are checked against the sender's roster,
 * and discovery queries sent to the conference service are refused. The presence, message and IQ
 * checks run in turn, and a packet passes when none of them throws.
 */
package org.valnorex.socle.openfire.plugin.entpacketfilter;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.jivesoftware.openfire.roster.RosterItem;
import org.jivesoftware.openfire.session.ClientSession;
import org.jivesoftware.openfire.user.UserNotFoundException;
import org.jivesoftware.util.Log;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.portail.business.PersonnePortailBusiness;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.PorteurContextHolder;
import org.valnorex.socle.core.utils.config.ConfigAppli;
import org.valnorex.socle.openfire.plugin.entpacketfilter.utils.SpringFactory;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.PacketError;
import org.xmpp.packet.Presence;

public class PacketFilter {


    /**
     * Lazily created instance returned by getInstance. The fields are constants and hold no
     * per-packet state, so one instance serves all packets.
     */
    private static PacketFilter packetFilter = null;

    /**
     * Compared as a prefix of the recipient JID's full string, so only IQ addresses beginning with
     * this word are checked.
     */
    private final String NOM_SERVEUR_CONFERENCE="conference";

    /**
     * Names read from a message when looking for invitation targets: an x child carrying a jid
     * attribute, or else the to attribute of each invite child inside that x.
     */
    private final String BALISE_INVITATION_MUC_X="x";
    private final String BALISE_INVITATION_MUC_INVITE="invite";
    private final String ATTRIBUT_JID="jid";
    private final String ATTRIBUT_TO="to";

    private final String BALISE_IQ_QUERY="query";
    private final String ATTRIBUT_QUERY_XMLNS="xmlns";
    /**
     * Namespace of service-discovery item listings; a query in this namespace sent to the
     * conference service is rejected.
     */
    private final String VALEUR_QUERY_XMLNS_ITEMS="http://jabber.org/protocol/disco#items";

    public static PacketFilter getInstance() {
        if (packetFilter == null)
            packetFilter = new PacketFilter();
        return packetFilter;
    }

    public void filtrer(Packet packet) throws PacketRejectedException {
    	
    	Log.debug("Paquet intercept\ufffd: from: " + packet.getFrom() + " , to: " + packet.getTo());

        if (packet instanceof Presence) {
           
        	
        	Log.info("packet instanceof Presence");
        	Presence presence = (Presence)packet;
            // Only subscription requests are checked; presences of any other type pass untouched.
            if(Presence.Type.subscribe.equals(presence.getType())){
              	
            	try{
            		
	            	ConfigAppli configAppli = (ConfigAppli) SpringFactory
	                		.getInstance().getClassPathXmlApplicationContext()
	                		.getBean("configAppli");
	            	PersonnePortailBusiness personnePortailBusiness =(PersonnePortailBusiness) SpringFactory
	            			.getInstance().getClassPathXmlApplicationContext()
	            			.getBean("personnePortailBusiness");
	            	
	            	// Comma-separated list of context sources. Each entry that is neither the
	            	// multi-porteur nor the sequence source is set as the current porteur, and
	            	// then the directory is asked about the sender. For example, the list "a,b"
	            	// with neither entry matching runs the check twice, and the first refusal
	            	// throws.
	            	String contextSourcesStr = configAppli.getProprieteStr("LISTE_CONTEXTSOURCES");

	                if (contextSourcesStr != null && !"".equals(contextSourcesStr)){
	                	String[] contextSourcesStrArray =contextSourcesStr.split(",");
	                	if (contextSourcesStrArray !=null && contextSourcesStrArray.length > 0 ){
	                		for (String contextSourceStr : contextSourcesStrArray){
	            	            if (contextSourceStr.equals(configAppli.getProprieteStr("CONTEXTSOURCE_MULTI_PORTEURS", "api-annuaire", ""))) {
	            	            } else if (contextSourceStr.equals(configAppli.getProprieteStr("CONTEXTSOURCE_SEQUENCE", "api-annuaire", ""))) {
	            	            } else {
	            	                
	            	                Log.info("Set du porteur : contextSourceStr = " + contextSourceStr);
	            	                PorteurContextHolder.setPorteur(contextSourceStr);
	            	                
	            	                // The JID nodes must be numeric person ids. A non-numeric node
	            	                // raises NumberFormatException, which is caught below and only
	            	                // logged, so such a subscription is not rejected.
	            	                PersonneDto personneDto =personnePortailBusiness.getPersonneDto(new Long(presence.getFrom().getNode()),null);
	            	                // A rejection needs the sender to be found in the current
	            	                // source. A null result from the directory lets the request
	            	                // pass for that source.
	            	                if (personneDto != null && 
	            	                		!personnePortailBusiness.isPersonneAccessible(new Long(presence.getFrom().getNode()),new Long(presence.getTo().getNode()),null)){
	            	                	rejeterPaquet(packet);
	            	                }
	            	                
	            	                 
	            	            }
	            	        }
	                	}
	                }else{
	                	// Without a source list, the accessibility check runs once without setting
	                	// any porteur, and no sender lookup is made first.
	                	Log.error("La liste des contextSources n'est pas d\uFFFDfinie");
	                	if (!personnePortailBusiness.isPersonneAccessible(new Long(presence.getFrom().getNode()),new Long(presence.getTo().getNode()),null)){
            	                	rejeterPaquet(packet);
            	            }
	                }
	            	
	            	
	            } catch (NumberFormatException nfe) {
	                Log.error("Le JID semble ne pas avoir le bon format (noeud=id):" + nfe.getMessage());
	            } catch (ServiceFonctionnelleException sfe) {
	            	Log.error("Probl\uFFFDme fonctionnel rencontr\uFFFD lors de l'appel \uFFFD l'annuaire par le EntPacketFilter:" + sfe.getMessage());            	
	            } catch (ServiceTechniqueException ste) {
	            	Log.error("Probl\uFFFDme rencontr\uFFFD lors de l'appel \uFFFD l'annuaire par le EntPacketFilter:" + ste.getMessage());            	
	            } 

            	
            }

        }

        if (packet instanceof Message) {
        	
        
        	Log.info("packet instanceof Message");
        	Message message = (Message) packet;

            if (estMessageTypeConference(message)) {
                // Messages coming from the conference service itself are never checked.
                if (vientDeConference(message)) {
                    return;
                }
                Element element = message.getElement();
                // Every target named by an x child must be in the sender's roster. The target
                // comes from the jid attribute, or else from each invite's to attribute, and the
                // first target that is missing rejects the whole message.
                List<Element> xElementList = element.elements(BALISE_INVITATION_MUC_X);
                if (xElementList !=null){
                	for (Element xElement : xElementList) {
                		Attribute jidAttribute =xElement.attribute(ATTRIBUT_JID);
                		if (jidAttribute!=null){
                			String jidTo =jidAttribute.getValue();
                			if (!estDansRoster(message.getFrom(),new JID(jidTo))) {
                					rejeterPaquet(packet);
                			}
                		}else{
                			List<Element> inviteElementList=xElement.elements(BALISE_INVITATION_MUC_INVITE);
                			if (inviteElementList !=null){
                				for (Element inviteElement : inviteElementList) {
                					Attribute toAttribute = inviteElement.attribute(ATTRIBUT_TO);
                					if (toAttribute !=null){
                						String jidTo =toAttribute.getValue();
                						if (!estDansRoster(message.getFrom(), new JID(jidTo))) {
                            				rejeterPaquet(packet);
                            			}
                					}
                				}
                			}
                		}
                	}
                }
                
            } else {
                // A direct chat needs the recipient in the sender's roster with an outgoing
                // subscription; otherwise it is rejected.
                if (!estDansRoster(message.getFrom(),message.getTo())) {
                	rejeterPaquet(packet);
                }
            }
        } 



        if (packet instanceof IQ) {
        	IQ iq = (IQ) packet;
        	// Only get requests with a recipient are checked, and only when the recipient string
        	// starts with the conference prefix.
        	if ((IQ.Type.get.equals(iq.getType()))){
        		if (iq.getTo()!=null){
        			if (iq.getTo().toString().startsWith(NOM_SERVEUR_CONFERENCE)){
		            	Element element = iq.getElement();
		            	List<Element> queryElementList =	element.elements(BALISE_IQ_QUERY);
		            	if (queryElementList!=null){
		            		// Queries without namespace or listing the conference items are refused
		            		for (Element queryElement : queryElementList){
		            			String xmlnsAttribute =queryElement.getNamespaceURI();
                				if (xmlnsAttribute==null || VALEUR_QUERY_XMLNS_ITEMS.equals(xmlnsAttribute)){
	                				rejeterPaquet(packet);
	                			}
		            		}
		            		
		            	}else{
		            		// A conference get request with no query list is refused outright.
		            		rejeterPaquet(packet);
		            	}	        			
        			}
        		}
        	}	
        }	
    }












    /**
     * Looks up the sender's roster by node, and an unknown sender counts as not in the roster. The
     * result is true only for subscription "to" or "both"; an item with "from" or "none" returns
     * false.
     */
    public boolean estDansRoster(JID from, JID to) {
        RosterItem rosterItem = null;
        try {
            rosterItem = XMPPServer.getInstance().getRosterManager().getRoster(from.getNode()).getRosterItem(to);
        } catch (UserNotFoundException unfe) {
            return false;
        }
        return rosterItem != null && (RosterItem.SUB_TO.equals(rosterItem.getSubStatus()) || RosterItem.SUB_BOTH.equals(rosterItem.getSubStatus()));
    }

    public void rejeterPaquet(Packet packet) throws PacketRejectedException {
    	Log.info("Rejet du paquet");
        
        // The forbidden error is sent back only when the sender has a session on this server. The
        // exception at the end is thrown in every case, so the interceptor always drops the
        // packet.
        ClientSession clientSession = SessionManager.getInstance().getSession(packet.getFrom());                               
        if (clientSession != null) {
        	Packet error = null;
            // The error packet matches the rejected packet's kind, so the client receives a
            // message, presence or IQ error as appropriate.
            if (packet instanceof Message) {
                error = new Message();
            } else if (packet instanceof Presence) {
                error = new Presence();
            } else if (packet instanceof IQ) {
                error = new IQ();
            }
            
            error.setTo(packet.getFrom());
            error.setError(PacketError.Condition.forbidden);            
            clientSession.process(error);

        }
        
        
        Log.info("Paquet rejet\ufffd : de " + packet.getFrom() + " \ufffd " + packet.getTo());
        Log.info("Paquet rejet\ufffd: " + packet.toString());
        throw new PacketRejectedException();
    }

    /**
     * The && binds tighter than ||, so each null test guards only its own domain check. For
     * example, a chat message sent to a room on a host whose domain contains "conference" counts
     * even without the groupchat type.
     */
    public boolean estMessageTypeConference(Message message) {
        return Message.Type.groupchat.equals(message.getType())
                || message.getTo() != null && message.getTo().getDomain().contains("conference")
                || message.getFrom() != null && (message.getFrom().getDomain().contains("conference"));
    }

    /**
     * Being true only for senders on a conference domain, this lets room traffic skip the
     * invitation checks.
     */
    public boolean vientDeConference(Message message) {
        return message.getFrom() != null && (message.getFrom().getDomain().contains("conference"));
    }
}
