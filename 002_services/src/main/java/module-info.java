/**
 * Exports the desktop services package and, as an open module, allows reflective access to all of
 * its packages at run time.
 */
open module ch.jaldania.client.desktop {
    exports ch.jaldania.client.desktop.services;

    requires jakarta.ws.rs;
    requires jakarta.cdi;
    requires java.desktop;
    requires org.jetbrains.annotations;
    requires org.slf4j;
    requires weld.core.impl;
    requires javafx.graphics;

    requires ch.jaldania.client;
    requires ch.jaldania.architecture;
    requires ch.jaldania.common;
    requires ch.jaldania.common.clients;
    requires ch.jaldania.common.clients.desktop;
}
