package ch.jaldania.common.clients.gui.browser;

/**
 * Size and position of the browser window; stored by the daemon as JSON
 */
public record GuiConfig(double width, double height, double x, double y) {
}
