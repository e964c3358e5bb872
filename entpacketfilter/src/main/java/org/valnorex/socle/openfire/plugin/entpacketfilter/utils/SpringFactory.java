/*
 * Lazily builds one Spring context from the plugin's XML file. Its parent is the context of the
 * shared openfire SpringFactory, so bean lookups here also find the beans defined there.
 * getInstance is synchronized, so concurrent first calls build the context only once.
 */
package org.valnorex.socle.openfire.plugin.entpacketfilter.utils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public final class SpringFactory {

    public static synchronized SpringFactory getInstance() {
        if (null == springFactoryInstance) {
            springFactoryInstance = new SpringFactory();
        }
        return springFactoryInstance;
    }

    public ClassPathXmlApplicationContext getClassPathXmlApplicationContext() {
        return classPathXmlApplicationContext;
    }

    private static SpringFactory springFactoryInstance;
    private ClassPathXmlApplicationContext classPathXmlApplicationContext = null;

    private SpringFactory() {


        final String[] fichiersApplicationContext =
                new String[]{
                        ConstantesEntPacketFilter.FICHIER_APPLICATION_CONTEXT,
                };

        // Passing true refreshes the context at once, so the XML is parsed and singletons are
        // created inside this constructor. Errors in the file therefore surface on the first
        // getInstance call.
        this.classPathXmlApplicationContext =
                new ClassPathXmlApplicationContext(
                        fichiersApplicationContext,
                        true,
                        org.valnorex.socle.openfire.utils.SpringFactory.getInstance().getClassPathXmlApplicationContext()
                );

    }

}
