/*
 * Holds one process-wide PlxService; getService returns null until setService has been called.
 */
package org.linphone.plx.service;

public class ServiceLocator {

    private static PlxService service;

    public static PlxService getService() {
        return service;
    }

    public static void setService(PlxService service) {
        ServiceLocator.service = service;
    }
}
