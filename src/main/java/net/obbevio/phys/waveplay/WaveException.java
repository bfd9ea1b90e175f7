package net.obbevio.phys.waveplay;

public class WaveException
    extends Exception
{
    /**
     * One of the constants below, returned by ex().
     */
    int value;
    String message;

    /** Error constants. */

    public final static int SOURCE_EXISTS = 1;
    public final static int NO_SUCH_SOURCE = 2;
    public final static int BAD_CONSTRUCTOR = 3;
    public final static int ALREADY_STOPPED = 4;
    public final static int INVALID_SOURCE = 5;

    /** Constructor */
    public WaveException( int value, String message ) {
        // Passing the text to Exception makes getMessage() match message().
        super( message );
        this.value = value;
        this.message = message;
    }

    /** Fetch the value of the error that was thrown */
    public int ex() { return value; };

    /** Fetch the error message */
    public String message() { return message; };
}
