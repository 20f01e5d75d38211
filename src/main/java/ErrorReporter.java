/*
  This class represents a utility class for reporting generic
  application-wide error messages.
*/
public final class ErrorReporter
{
    /**
     * Reports the specified exception with a generic message.
     * @param exception The exception that reported by this object
     * @param message The message describing the context in which
     *                this exception occurred.
     */
    public static void report(Exception exception, String message) {

        // Only the first exception is kept; later ones are still printed but never replace it.
        if(firstException == null)
            firstException = exception;

        System.out.println("ERROR: " + message);
        exception.printStackTrace();
    }

    /** The first exception ever seen by this object. */
    private static Exception firstException = null;
}
