package org.valnorex.socle.cas.util;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Ce modèle est une implementation du design pattern Singleton.
 * Le but est de s'assurer que le contexte Spring ne sera chargé qu'une seule fois.
 *
 */

public final class SpringFactory {

  /**
   * Lazily created, once: getInstance is synchronised.
   */
  private static SpringFactory springFactoryInstance;

  private ClassPathXmlApplicationContext classPathXmlApplicationContext = null;

  /**
   * Retourne l'instance unique
   * @return instance
   */
  public static synchronized SpringFactory getInstance() {
    if (null == springFactoryInstance) {
      springFactoryInstance = new SpringFactory();
    }
    return springFactoryInstance;
  }

  /**
   * Le chargement du context.
   */
  private SpringFactory() {
    // The order of the files matters: a bean defined again in a later file replaces the earlier
    // definition.
    String[] fichiersApplicationContext = new String[3];
    fichiersApplicationContext[0] = ConstantesCasServer.FICHIER_APPLICATION_CONTEXT;
    fichiersApplicationContext[1] = "spring/applicationContext_fmk-core-ent.xml";
    fichiersApplicationContext[2] = "spring/applicationContext_api-portail.xml";
    // Loading every bean here is slow, and any error in the files is thrown from getInstance.
    classPathXmlApplicationContext =
          new ClassPathXmlApplicationContext(fichiersApplicationContext);
  }

  /**
   * GetTeur du contexte Spring.
   * @return l'instance du context
   */
  public ClassPathXmlApplicationContext getClassPathXmlApplicationContext() {
    return classPathXmlApplicationContext;
  }

}
