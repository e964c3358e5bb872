/*
 * Lazily created singleton holding one Spring ClassPathXmlApplicationContext built from two XML
 * files on the classpath. getInstance is synchronized, so concurrent first calls build only one
 * context, and callers reach beans through getClassPathXmlApplicationContext.
 */
package org.valnorex.socle.openfire.utils;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/** Contexte Spring du socle partage par les plugins Openfire (configAppli, personnePortailBusiness). */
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
        // The context loads in the constructor. If loading throws, getInstance propagates the
        // exception and leaves the instance null, so the next call tries again.
        this.classPathXmlApplicationContext = new ClassPathXmlApplicationContext(new String[]{
                "spring/applicationContext_fmk-core-ent.xml",
                "spring/applicationContext_api-portail.xml",
        });
    }
}
