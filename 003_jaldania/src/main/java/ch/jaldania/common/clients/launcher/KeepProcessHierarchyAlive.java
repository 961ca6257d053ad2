package ch.jaldania.common.clients.launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Keeps a program alive until the process it handed over to has ended, so that whoever started it
 * (a service manager, a test) sees the whole chain of processes as one. Asked for by the argument
 * {@value #ARGUMENT}, which is then passed on to every process launched, except through su and schtasks.
 */
public class KeepProcessHierarchyAlive {
    private static final String PROPERTY_NAME = "ch.jaldania.keepProcessHierarchyAlive";
    static final String ARGUMENT = "-D" + PROPERTY_NAME + "=true";
    /** tools that hand over to a program by name and take no such argument; su waits for that program */
    private static final List<String> HANDING_OVER_TOOLS = List.of("su", "schtasks");

    private KeepProcessHierarchyAlive() {
        //prevent instantiation
    }

    /**
     * Runs the main part of a program; when asked for, waits for the process that it hands back
     */
    public static void run(String[] args, Supplier<Optional<Process>> main) {
        // Either the argument or the property, for example given to the JVM, asks for it. Setting
        // the property makes addPropertyIfNeeded pass it on from here.
        boolean keepAlive = List.of(args).contains(ARGUMENT) || Boolean.getBoolean(PROPERTY_NAME);
        if (keepAlive) {
            System.setProperty(PROPERTY_NAME, "true");
        }
        Optional<Process> process = main.get();
        if (keepAlive) {
            Launcher.awaitCompletion(process);
        }
    }

    /**
     * @return the command with the argument appended when this program was asked to keep alive,
     * unless the command hands over to another program through one of {@link #HANDING_OVER_TOOLS}
     */
    public static List<String> addPropertyIfNeeded(List<String> command) {
        // The checks run in this order: getFirst is reached only when the property is set, and it
        // throws on an empty command. A command that already has the argument is returned as it
        // is, so the argument is never doubled.
        if (!Boolean.getBoolean(PROPERTY_NAME) || command.contains(ARGUMENT) || HANDING_OVER_TOOLS.contains(command.getFirst())) {
            return command;
        }
        // A new list is made, so the caller's list is never changed, even if it is unmodifiable.
        List<String> extendedCommand = new ArrayList<>(command);
        extendedCommand.add(ARGUMENT);
        return extendedCommand;
    }
}
