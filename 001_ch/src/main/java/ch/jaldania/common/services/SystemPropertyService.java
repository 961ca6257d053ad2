package ch.jaldania.common.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropertyService {
    private static final Pattern SYSTEM_PROPERTY_PATTERN = Pattern.compile("^-D(.+?)=\"?(.*?)\"?$");

    private SystemPropertyService() {
        //prevent instantiation
    }

    /**
     * Arguments of the form "-Dkey=value" become system properties; surrounding quotes are stripped
     * from the value, other arguments are left alone.
     */
    public static void storeArgsAsSystemProperties(String[] args) {
        for (String arg : args) {
            Matcher matcher = SYSTEM_PROPERTY_PATTERN.matcher(arg);
            if (matcher.matches()) {
                System.setProperty(matcher.group(1), matcher.group(2));
            }
        }
    }
}
