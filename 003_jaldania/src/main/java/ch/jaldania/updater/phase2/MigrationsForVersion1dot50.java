package ch.jaldania.updater.phase2;

import ch.jaldania.common.clients.launcher.JaldaNiaPaths;

import javafx.beans.property.SimpleDoubleProperty;

/**
 * Migration for installations older than 1.50; its method leaves both arguments untouched.
 */
public class MigrationsForVersion1dot50 {

  /**
   * What this migration changed for installations older than version 1.50 is not known any more;
   * it touches no data.
   */
  public static void migrateClientStorages(JaldaNiaPaths jaldaNiaPaths, SimpleDoubleProperty progress) {
  }
}
