package ch.jaldania.common.services;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SystemPropertyService {

    private SystemPropertyService() {
        //prevent instantiation
    }

    /**
     * Arguments of the form "-Dkey=value" become system properties; other arguments are left alone.
     */
    public static void storeArgsAsSystemProperties(String[] parameters) {
        // Optional surrounding quotes are stripped: "-Dclient-port=\"58301\"" sets client-port to
        // 58301.
        Pattern systemPropertyPattern = Pattern.compile("^-D(.+)=\"?(.*?)\"?$");
        for (String parameter : parameters) {
            Matcher matcher = systemPropertyPattern.matcher(parameter);
            // matches() needs the whole argument to fit. The key runs up to the last '=', so
            // "-Da=b=c" sets property "a=b" to "c".
            if (matcher.matches()) {
                System.setProperty(matcher.group(1), matcher.group(2));
            }
        }
    }
}
