package ch.jaldania.common.clients.launcher;

/**
 * The programs a {@link Launcher} can start
 */
public enum Program {
    daemon,
    browserWrapper,
    updaterPhaseI,
    updaterPhaseII,
    updaterPhaseIII,
    /**
     * The shown launchers start the daemon here when headless, else the browser wrapper.
     */
    updaterPhaseIV
}
