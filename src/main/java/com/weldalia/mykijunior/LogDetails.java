package com.weldalia.mykijunior;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogDetails extends Exception {
    /**
     * The Index of the callStack (as received from the Throwable().getStackTrace() !
     * This is the package-callStack, that is: which class is doing the logging
     */
    private static final int CALL_STACK_INDEX = 2;

    /**
     * This pattern is used to extract the name of the class !(removing the $n part if present)
     */
    private final Pattern ANONYMOUS_CLASS = Pattern.compile("(\\$\\d+)+$");

    /**
     * The main process where we generate the details using the static constant CALL_STACK_INDEX
     *
     * @param message the message to display
     * @return a String in the format '(ClassName.java:line) -> message'
     */
    String getDetails(String message) {
        return "(" + getDetails(CALL_STACK_INDEX) + ") -> " + message;
    }

    /**
     * a Logger Class to make the stacktrace nicer
     * Bump the stack-call to the previous call (2 is for when directly called)
     *
     * @return the custom stacktrace for logging or UNKNOWN if the index is out of bound
     * in [ClassName].java:line-number format
     */
    String getDetails(int stackIndex) {
        StackTraceElement[] elements = new Throwable().getStackTrace();

        // A stack too short for the index yields a placeholder instead of an out-of-bounds read.
        if (elements.length <= stackIndex) {
            return "UNKNOWN:0";
        }

        String className = this.extractClassName(elements[stackIndex]);

        // keep only the outer class name for nested classes
        if (className.contains("$")) {
            String[] split = className.split("\\$");
            className = split[0];
        }

        return className + ".java:" + elements[stackIndex].getLineNumber();
    }

    /**
     * extracts the class name of a StackTraceElement
     *
     * @param element the element to extract info from
     * @return the simple name of the class, without anonymous $n suffixes
     */
    private String extractClassName(StackTraceElement element) {
        String className = element.getClassName();
        Matcher matcher = ANONYMOUS_CLASS.matcher(className);
        if (matcher.find()) {
            className = matcher.replaceAll("");
        }
        // With no package, lastIndexOf gives -1 and the whole name is kept; "com.a.Foo$Bar$1"
        // becomes "Foo$Bar", then "Foo" above, printing like "Foo.java:42".
        return className.substring(className.lastIndexOf('.') + 1);
    }
}
