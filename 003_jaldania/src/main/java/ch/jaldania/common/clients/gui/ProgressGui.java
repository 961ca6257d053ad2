/*
 * Static helpers build a small progress window: a fixed-size utility stage with the program icon,
 * a centred vertical pane, a scaled image and a progress bar spanning the pane.
 */
package ch.jaldania.common.clients.gui;

import java.io.InputStream;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Building blocks of a small window that shows the progress of a long running task
 */
public class ProgressGui {
    private static final double SPACING = 10;

    private ProgressGui() {
        //prevent instantiation
    }

    public static void configureStage(String title, Stage stage) {
        stage.setTitle(title);
        stage.initStyle(StageStyle.UTILITY);
        stage.setResizable(false);
        // IconService throws a NullPointerException naming the path when the icon resource is
        // missing.
        stage.getIcons().add(new Image(IconService.getLargestIconAsStream()));
    }

    public static Pane createPane() {
        VBox pane = new VBox(SPACING);
        pane.setAlignment(Pos.CENTER);
        pane.setPadding(new Insets(SPACING));
        return pane;
    }

    public static ImageView createImage(InputStream image, Pane pane) {
        ImageView imageView = new ImageView(new Image(image));
        imageView.setPreserveRatio(true);
        // The image is 48 pixels high, and its width follows from the kept aspect ratio.
        imageView.setFitHeight(48);
        return imageView;
    }

    /**
     * The progress may be changed from any thread; the bar follows it on the JavaFX thread
     */
    public static ProgressBar createProgressBar(DoubleProperty progress, Pane pane) {
        ProgressBar progressBar = new ProgressBar(progress.get());
        // The bar stays as wide as the pane minus the padding on both sides.
        progressBar.prefWidthProperty().bind(pane.widthProperty().subtract(2 * SPACING));
        // Each change is posted separately to the JavaFX thread, so quick changes queue several
        // updates, each with its own value.
        progress.addListener((observable, oldValue, newValue) ->
                Platform.runLater(() -> progressBar.setProgress(newValue.doubleValue())));
        return progressBar;
    }
}
