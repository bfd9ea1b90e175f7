package net.obbevio.phys.waveplay;

/** One wave source.
 *
 * <p>One wave source is defined by a start and end time, and a source
 * position.  The source produces a wave whose displacement is given by
 *
 *    D(x, t) = A * sin( k*(x-x0) - omega*(t-t0) ) * H(vt - (x-x0)*dir) * H(v*(t-t1) - (x-x0)*dir)
 *
 * where A is the amplitude A, k is the wave number, omega is the
 * angular frequency, v is the wave velocity, t0 is the time at which
 * the source started emitting, t1 is the time at which the source
 * stopped emitting, x0 is the source
 * position, dir is +1 for a wave to the right and -1 for a wave to
 * the left, and
 * <pre>
 *        / 0 for x &lt; 0
 *  H(x) = {
 *        \ 1 for x >= 0
 * </pre>
 *
 */

public class Wave {

    /** The wave number.  Computed as omega/c. */
    double k;

    /** Angular frequency, in units omega = 2 pi nu)   */
    double omega;

    /** The wave's amplitude. */
    double amplitude;

    /** The time at which the wave started being emitted from the source. */
    double source_start_t;

    /** The time at which the wave stopped being emitted from the source.
     * Only valid if stopknown is true. */
    double source_end_t;

    /** The position at which the source emitted this wave. */
    double source_x;

    /** True if the wave is active, in which case source_start_t is valid. */
    boolean active;

    /** True if the wave is done being emitted, in which case source_end_t is
     * valid. */
    boolean stopknown;

    /** The direction in which the wave was emitted (-1 for to the left, +1 for to the
     * right). */
    int direction;


    /** Construct a Wave.  Throws an error.  Don't use this! */
    public Wave()
        throws WaveException
    {
        throw new WaveException( WaveException.BAD_CONSTRUCTOR,
                                 "Naughty.  Don't use this constructor." );
    }

    /** Common back-end thing for constructing Waves.
     *
     * @param frequency Frequency of the wave; omega = 2 pi frequency
     * @param amplitude Amplitude: displacement in the wave goes from -amplitude to +amplitude.
     * @param c Speed that the wave travels
     * @param source_x Position from which the wave was created
     * @param direction +1 (or any positive number) to go to the right,
     *                  -1 (or any negative number) to go to the left.
     */

    private void init( double frequency, double amplitude, double c,
                       double source_x, int direction ) {
        this.omega = 2. * Math.PI * frequency;
        // omega/k gives back c, which isGone and getValue use as the speed. For example, frequency
        // 0.5 and c 2 give omega = pi and k = pi/2.
        this.k = omega/c;
        this.amplitude = amplitude;
        this.source_x = source_x;
        // Any negative direction becomes -1 and zero or positive becomes +1. Later code compares
        // direction with -1 and multiplies by it, so it must be exactly ±1.
        if ( direction < 0 )
            this.direction = -1;
        else
            this.direction = 1;
        active = false;
        stopknown = false;
    }

    /** Construct a wave that hasn't started being emitted yet. */

    public Wave( double frequency, double amplitude, double c,
                 double source_x, int direction ) {
        init( frequency, amplitude, c, source_x, direction );
        active = false;
        stopknown = false;
    }

    /** Construct a wave that was already in the process of being emitted at time
     * source_start_t and will stop being emitted at time source_end_t. */

    public Wave( double frequency, double amplitude, double c,
                 double source_x, int direction,
                 double start_t, double end_t ) {
        init( frequency, amplitude, c, source_x, direction );
        // These must follow init, because init clears active and stopknown.
        active = true;
        stopknown = true;
        source_start_t = start_t;
        source_end_t = end_t;
    }

    /** Tell a wave that was previously created without an start time that it's
     * now starting to be emitted. */

    public void startWave( double t ) {
        active = true;
        source_start_t = t;
    }


    /** Tell a source to stop being emitted at time t.
     *
     * @throws WaveException A stop time was already known and t is earlier than it.
     */

    public void stopWave( double t )
        throws WaveException
    {
        // A stop time may be repeated or moved later, but never set earlier than one already
        // known.
        if ( stopknown && ( t < source_end_t ) )
            throw new WaveException( WaveException.ALREADY_STOPPED,
                                     "Tried to set a later stop time, naughty!" );
        stopknown = true;
        source_end_t = t;
    }


    /** Returns true is this wave segment has gone beyond the scope of
     * the wave medium (and can therefore be freed).  Does NOT check
     * for other waves segments that account for this one as part of their
     * displacement, as Wave doesn't have a list of all of those waves.
     * (Though perhaps it should?)
     *
     * @param x0 Left (start) edge of the wave medium.
     * @param x1 Right (end) edge of the wave medium.
     * @param t Time to check
     */

    public boolean isGone( double x0, double x1, double t ) {
        // A wave that hasn't started, or has no stop time yet, still has a tail to emit, so it is
        // never gone.
        if ( !active )
            return false;

        if ( !stopknown )
            return false;

        if ( t < source_end_t )
            return false;

        // The tail leaves the source at source_end_t and moves at omega/k. With source_x 3, x0 0
        // and speed 1, the wave is gone once t - source_end_t > 3.
        if ( direction == -1 ) {
            // Look for wave going left: gone once its tail has passed the left edge.
            if ( (t-source_end_t) > (source_x-x0) / (omega/k) )
                return true;
            else
                return false;
        }
        else {
            // Look for wave going right: gone once its tail has passed the right edge.
            if ( (t-source_end_t) > (x1-source_x) / (omega/k) )
                return true;
            else
                return false;
        }
    }


    /** Fetch the displacement of this wave at position x and time t. */

    public double getValue( double x, double t ) {
        double v;

        if ( !active )
            return 0.;

        // Nothing has been emitted before the start time.
        if ( t < source_start_t )
            return 0.;

        if ( direction == -1 ) {
            // A leftgoing wave never has displacement to the right of its source
            if ( x > source_x )
                return 0.;
        }
        else {
            // A rightgoing wave never has displacement to the left of its source
            if ( x < source_x )
                return 0.;
        }

        // The displacement is 0 until the wave gets there,
        // and again once its tail has passed.

        v = direction * omega / k;

        // v carries the direction sign, so (x-source_x)/v is the travel delay and is never
        // negative on the emitting side. For a leftgoing wave with x 1, source 4 and v -1, the
        // delay is 3.
        if ( t - source_start_t < (x-source_x) / v )
            return 0.;
        // The tail passes x after the same delay. With no known stop, the wave reaches back to the
        // source.
        if ( stopknown && ( t - source_end_t > (x-source_x)/v ) )
            return 0.;

        // At the source the phase is -omega*(t-start), so each point repeats the source's motion,
        // delayed by its travel time.
        return amplitude * Math.sin( direction*k*(x-source_x) - omega*(t-source_start_t) );
    }
}
