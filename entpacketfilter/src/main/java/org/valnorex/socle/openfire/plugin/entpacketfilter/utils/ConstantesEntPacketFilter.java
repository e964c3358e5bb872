/*
 * Classpath location of the Spring XML file that the plugin's SpringFactory loads.
 */
package org.valnorex.socle.openfire.plugin.entpacketfilter.utils;

public class ConstantesEntPacketFilter {
    public static final String FICHIER_APPLICATION_CONTEXT = "spring/applicationContext_plugin-entpacketfilter.xml";
    



}
