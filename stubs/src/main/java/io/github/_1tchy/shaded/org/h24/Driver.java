package io.github._1tchy.shaded.org.h24;

/**
 * Stand-in for the shaded H2 2.4 driver that the updater reads old database files with, which is
 * not available here. It hands on to H2's own driver, which still opens files that H2 2.4 wrote.
 */
public class Driver extends org.h2.Driver {
}
