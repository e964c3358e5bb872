// Stand-in for the Openfire server that hosts a plugin: not an Openfire class, a short host main written
// for the plugin's calls. It loads the plugin named in plugin.xml, reads rosters and stanzas from files,
// passes each stanza through the InterceptorManager as incoming and unprocessed, and prints the outcome.
package org.jivesoftware.openfire.container;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Iterator;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.jivesoftware.openfire.SessionManager;
import org.jivesoftware.openfire.XMPPServer;
import org.jivesoftware.openfire.interceptor.InterceptorManager;
import org.jivesoftware.openfire.interceptor.PacketRejectedException;
import org.jivesoftware.openfire.roster.RosterItem;
import org.jivesoftware.openfire.session.ClientSession;
import org.xmpp.packet.IQ;
import org.xmpp.packet.JID;
import org.xmpp.packet.Message;
import org.xmpp.packet.Packet;
import org.xmpp.packet.Presence;

/** Usage: StandInHost rosters.txt stanzas.xml [plugin.xml] (plugin.xml defaults to the classpath's). */
public final class StandInHost {

    private StandInHost() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: StandInHost <rosters file> <stanzas file> [plugin.xml]");
            System.exit(2);
        }
        executer(new File(args[0]), new File(args[1]), args.length > 2 ? new File(args[2]) : null, System.out);
    }

    /** Loads the plugin, runs every stanza through the interceptors, prints ACCEPTED/REJECTED lines, unloads it. */
    public static void executer(File rosters, File stanzas, File pluginXml, PrintStream out) throws Exception {
        lireRosters(rosters);
        Plugin plugin = chargerPlugin(pluginXml);
        // Openfire passes the plugin's own directory; here it is the folder holding the given
        // plugin.xml, or the working directory when the descriptor comes from the classpath.
        plugin.initializePlugin(new PluginManager(),
                pluginXml == null ? new File(".").getAbsoluteFile() : pluginXml.getAbsoluteFile().getParentFile());
        try {
            Iterator<?> it = new SAXReader().read(stanzas).getRootElement().elementIterator();
            while (it.hasNext()) {
                traiter(creerPaquet(((Element) it.next()).createCopy()), out);
            }
        } finally {
            plugin.destroyPlugin();
        }
    }

    private static Plugin chargerPlugin(File pluginXml) throws Exception {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = pluginXml == null ? loader.getResourceAsStream("plugin.xml") : new FileInputStream(pluginXml);
        if (in == null) {
            throw new IllegalStateException("plugin.xml not found on the classpath");
        }
        try {
            String classe = new SAXReader().read(in).getRootElement().elementTextTrim("class");
            return (Plugin) loader.loadClass(classe).newInstance();
        } finally {
            in.close();
        }
    }

    /** Lines "user contact subscription" (user: a JID node; subscription: none, to, from, both); # comments. */
    private static void lireRosters(File rosters) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(rosters), "UTF-8"));
        try {
            for (String ligne = reader.readLine(); ligne != null; ligne = reader.readLine()) {
                String[] champs = ligne.trim().split("\\s+");
                if (ligne.trim().isEmpty() || ligne.trim().startsWith("#")) {
                    continue;
                }
                XMPPServer.getInstance().getRosterManager().creerRoster(champs[0]).addRosterItem(
                        new RosterItem(new JID(champs[1]), RosterItem.SubType.valueOf(champs[2])));
            }
        } finally {
            reader.close();
        }
    }

    private static Packet creerPaquet(Element element) {
        if ("message".equals(element.getName())) {
            return new Message(element);
        } else if ("presence".equals(element.getName())) {
            return new Presence(element);
        } else if ("iq".equals(element.getName())) {
            return new IQ(element);
        }
        throw new IllegalArgumentException("not a stanza: " + element.asXML());
    }

    private static void traiter(Packet packet, PrintStream out) {
        ClientSession session = SessionManager.getInstance().getSession(packet.getFrom());
        if (session == null && packet.getFrom() != null) {
            session = new ClientSession(packet.getFrom());
            SessionManager.getInstance().addSession(session);
        }
        String stanza = packet.toXML();
        try {
            // Only the incoming, unprocessed pass is run here, unlike Openfire, which invokes
            // interceptors again after processing (processed true) and for outgoing packets
            // (incoming false), so a plugin's branches for those cases never run.
            InterceptorManager.getInstance().invokeInterceptors(packet, session, true, false);
            out.println("ACCEPTED " + stanza);
        } catch (PacketRejectedException e) {
            out.println("REJECTED " + stanza);
        }
        if (session != null) {
            for (Packet renvoye : session.retirerRecus()) {
                out.println("  sent back to " + packet.getFrom() + ": " + renvoye.toXML());
            }
        }
    }
}
