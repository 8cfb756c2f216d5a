/*
 * Wraps one Diameter item (a parsed message, raw bytes or an event) so it can be held and handled
 * later, with an optional random id, a target name, a key and an integer priority used for
 * sorting. Each constructor sets the default priority of 10 and fills exactly one payload slot,
 * leaving the others null. Callers set the target with setTarget before restore is called: restore
 * first swaps any session held by a session event for the session the router currently tracks
 * under the same id, then hands this wrapper to the application found by that target name.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionEvent;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

/**
 * Wrapper class for holding message to be processed later.<br>
 * Supports priority, so messages can be sorted later.
 */
public class QueuedMessage implements MARBENx, Comparable<QueuedMessage> {
    private static final long serialVersionUID = -5897294228892852611L;

    /**
     * Lower values sort first, so 0 is the highest priority and the default of 10 sits below it.
     */
    private int priority; // 0 - is the highest priority

    private String id = null;
    private String target;
    private DiameterMessage message;
    private DiameterEvent event;
    private String key = null;

    private byte[] rawBytes;

    /**
     * Builds a random version 4 UUID from a SecureRandom of the algorithm named by STRINGS[4], or
     * returns null when that algorithm is not available so the constructors can fall back to
     * UUID.randomUUID.
     */
    public UUID generateUuid() {
        SecureRandom prng;
        try {
            prng = SecureRandom.getInstance(STRINGS[4]);
        } catch (NoSuchAlgorithmException ex) {
            return null;
        }

        byte[] randomBytes = new byte[16];
        prng.setSeed(System.currentTimeMillis());
        prng.nextBytes(randomBytes);

        // Mark the bytes as a version 4 UUID with the IETF variant
        randomBytes[6] &= 0x0f;
        randomBytes[6] |= 0x40;

        // Keeping the low six bits of byte 8 and setting the top two to binary 10 marks the IETF
        // variant, e.g. 0xFF becomes 0x3F and then 0xBF.
        randomBytes[8] &= 0x3f;
        randomBytes[8] |= 0x80;

        // The two getLong calls read the 16 bytes in order, the first eight as the most
        // significant half and the next eight as the least significant.
        final ByteBuffer buffer = ByteBuffer.wrap(randomBytes);
        return new UUID(buffer.getLong(), buffer.getLong());
    }

    public QueuedMessage(DiameterMessage message, boolean generateId){
        priority = 10;
        // When generateId is false the id stays null.
        if (generateId) {
            UUID uuid = generateUuid();
            id = uuid != null ? uuid.toString() : null;
            if (id == null) // If SecureRandom fails
            {
                id = UUID.randomUUID().toString();
            }
        }
        this.message = message;
        event = null;
    }
    public QueuedMessage(byte[] rawMsg, boolean generateId){
        priority = 10;
        if (generateId) {
            UUID uuid = generateUuid();
            id = uuid != null ? uuid.toString() : null;
            if (id == null) // If SecureRandom fails
            {
                id = UUID.randomUUID().toString();
            }
        }
        rawBytes = rawMsg;
        event = null;
    }
    public QueuedMessage(DiameterEvent evt, boolean generateId){
        priority = 10;
        if (generateId) {
            UUID uuid = generateUuid();
            id = uuid != null ? uuid.toString() : null;
            if (id == null) // If SecureRandom fails
            {
                id = UUID.randomUUID().toString();
            }
        }
        message = null;
        event = evt;
    }

    public DiameterMessage getMessage() {
        return message;
    }
    public DiameterEvent getEvent() {
        return event;
    }
    public byte[] getRawBytes() {
        return rawBytes;
    }
    public String getId() {
        return id;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Fails with DiameterRuntimeException if any lookup along the router chain throws
     * NullPointerException, naming the session id or the target in the message.
     */
    public void restore(ProviderHandle messagingEngine) {

        // If event for diameter session,
        // Set session object pointer correctly
        // (the real session object is looked up by its id)
        if (event != null && event instanceof DiameterSessionEvent) {
            DiameterSession session = ((DiameterSessionEvent) event).getDiameterSession();
            // A session that the table does not hold under this id is replaced by null on the
            // event.
            if (null != session) {
                String sessionId = session.getSessionId();
                DiameterSession diameterSession = null;
                try {
                    diameterSession = messagingEngine.getContext().getRouter().getSessionTable().getSession(sessionId);
                } catch (NullPointerException npe) {
                    throw new DiameterRuntimeException(STRINGS[3] + sessionId + STRINGS[2], npe);
                }
                ((DiameterSessionEvent) event).setDiameterSession(diameterSession);
            }
        }
        // Put itself to destination queue
        try {
            // Depends on target having been set, since the application is looked up by that name.
            messagingEngine.getContext().getRouter().getApplications().findByName(target).queueRestored(this);
        } catch (NullPointerException npe) {
            throw new DiameterRuntimeException(STRINGS[1] + target + STRINGS[0], npe);
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public int compareTo(QueuedMessage o) {
        return getPriority() - o.getPriority();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    private static final String[] STRINGS;

    static {
        String[] s = new String[5];
        String s0 = "";
        // Each entry is rebuilt one character at a time by XOR with the five-character key, which
        // repeats every five positions, and is then interned.
        for (int i = 0, length; (length = s0.length()) > i; i++) s0 = s0.substring(0, i) + (char) (s0.charAt(i) ^ "Fx`Q1".charAt(i % 5)) + s0.substring(i + 1);
        s[0] = s0.intern();
        String s1 = "";
        for (int i = 0, length; (length = s1.length()) > i; i++) s1 = s1.substring(0, i) + (char) (s1.charAt(i) ^ "Fx`Q1".charAt(i % 5)) + s1.substring(i + 1);
        s[1] = s1.intern();
        String s2 = "";
        for (int i = 0, length; (length = s2.length()) > i; i++) s2 = s2.substring(0, i) + (char) (s2.charAt(i) ^ "Fx`Q1".charAt(i % 5)) + s2.substring(i + 1);
        s[2] = s2.intern();
        String s3 = "";
        for (int i = 0, length; (length = s3.length()) > i; i++) s3 = s3.substring(0, i) + (char) (s3.charAt(i) ^ "Fx`Q1".charAt(i % 5)) + s3.substring(i + 1);
        s[3] = s3.intern();
        String s4 = "";
        for (int i = 0, length; (length = s4.length()) > i; i++) s4 = s4.substring(0, i) + (char) (s4.charAt(i) ^ "Fx`Q1".charAt(i % 5)) + s4.substring(i + 1);
        s[4] = s4.intern();
        STRINGS = s;
    }
}
