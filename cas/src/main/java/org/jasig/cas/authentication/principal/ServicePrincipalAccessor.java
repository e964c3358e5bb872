package org.jasig.cas.authentication.principal;

/**
 * Donne le principal d'un service : CAS 3.3.5 ne l'expose qu'à son paquetage
 * (getPrincipal est protected), d'où cette classe dans le même paquetage.
 */
public final class ServicePrincipalAccessor {

  /**
   * Holds only a static method, so no instance of this class is ever created.
   */
  private ServicePrincipalAccessor() {
  }

  /**
   * @param service le service
   * @return le principal auquel le dernier ticket de service a été accordé
   */
  public static Principal getPrincipal(final AbstractWebApplicationService service) {
    return service.getPrincipal();
  }
}
