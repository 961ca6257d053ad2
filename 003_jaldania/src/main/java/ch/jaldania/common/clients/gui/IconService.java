package ch.jaldania.common.clients.gui;

import java.io.InputStream;
import java.util.Objects;

/**
 * Gives access to the application icon shipped with the program
 */
public class IconService {
    private static final String LARGEST_ICON = "/icons/icon-256.png";

    private IconService() {
        //prevent instantiation
    }

    public static InputStream getLargestIconAsStream() {
        // Fails at once, naming the path, when the icon is not on the class path.
        return Objects.requireNonNull(IconService.class.getResourceAsStream(LARGEST_ICON), LARGEST_ICON);
    }
}
