/*
 * Hands out sequential long identifiers from six independent counters, each starting at 0. Every
 * next* method increments its own counter under the instance lock and returns the new value, so
 * the first nextHopByHop() returns 1. The matching current* method reads the same counter without
 * taking the lock.
 */
package fr.lanrenix.diameterimpl.core.MARBENa;

public class IdCounters {

    private long hopByHopCounter = 0L;

    private long endToEndCounter = 0L;

    private long sessionCounter = 0L;

    private long requestCounter = 0L;

    private long answerCounter = 0L;

    private long eventCounter = 0L;

    public synchronized long nextHopByHop() {
        // Math.abs is applied after the increment. Once a counter wraps past Long.MAX_VALUE to
        // Long.MIN_VALUE, the result stays negative, because Math.abs cannot negate that value.
        return Math.abs(++hopByHopCounter);
    }

    /**
     * Gives the last value issued, or 0 before any next call. The counter is not advanced.
     */
    public long currentHopByHop() {
        return Math.abs(hopByHopCounter);
    }

    public synchronized long nextEndToEnd() {
        return Math.abs(++endToEndCounter);
    }

    public long currentEndToEnd() {
        return Math.abs(endToEndCounter);
    }

    public synchronized long nextSession() {
        return Math.abs(++sessionCounter);

    }

    public long currentSession() {
        return Math.abs(sessionCounter);

    }

    public synchronized long nextRequest() {
        return Math.abs(++requestCounter);
    }

    public long currentRequest() {
        return Math.abs(requestCounter);
    }

    public synchronized long nextAnswer() {
        return Math.abs(++answerCounter);
    }

    public long currentAnswer() {
        return Math.abs(answerCounter);
    }

    public synchronized long nextEvent() {
        return Math.abs(++eventCounter);
    }

    public long currentEvent() {
        return Math.abs(eventCounter);
    }
    public static int instanceCount = 0;
}
