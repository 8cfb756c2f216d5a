/*
 * Routes Diameter messages for an agent application. Incoming requests are either forwarded (relay
 * or proxy) or answered with a redirect, and answers travel back to the peer the request came
 * from. receiveMessage hands messages to the agent listener or to sendMessage. When sendMessage
 * forwards a request it adds a private tracking AVP (original Hop-by-Hop id, sender, next peer,
 * route index, flags), a Route-Record and a fresh Hop-by-Hop id, then records the request in
 * forwardedRequests. An answer is matched first against forwardedRequests and then against the
 * state value in its tracking AVP, and leaves with its original Hop-by-Hop id and without the
 * tracking AVP. pendingSessions carries the sending peer from receiveMessage(message, from) to the
 * later send of the same request, and when no usable peer is found an error answer goes back to
 * the sender.
 */
package fr.lanrenix.diameterimpl.core.MARBENb;

import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterOctetStringAVP;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.proxy.DiameterProxyAgentListener;
import fr.lanrenix.diameter.relay.DiameterRelayAgentListener;
import fr.lanrenix.diameterimpl.core.MARBENag;
import fr.lanrenix.diameterimpl.core.MARBENbg;
import fr.lanrenix.diameterimpl.core.GatedLogger;
import fr.lanrenix.diameterimpl.core.DiameterDictionaryImpl;
import fr.lanrenix.diameterimpl.core.MARBENkf;
import fr.lanrenix.diameterimpl.core.PacketBuffer;
import fr.lanrenix.diameterimpl.core.EncryptionException;
import fr.lanrenix.diameterimpl.core.DiameterStackImpl;
import fr.lanrenix.diameterimpl.core.DiameterDecoderImpl;
import fr.lanrenix.diameterimpl.core.MARBENxf;
import fr.lanrenix.diameterimpl.core.DiameterProviderImpl;
import fr.lanrenix.diameterimpl.core.Integer32Avp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The receive and send methods share the tables declared below, so a request received through one
 * entry point and forwarded through another send overload can still be matched with its answer.
 */
public class MARBENb extends DiameterProviderImpl implements Serializable {
    private static final long serialVersionUID = 7833099747775818465L;

    /**
     * Text constants resolved once at class load through toChars and unmask and then read by index
     * below, as log texts, dictionary AVP and result names, and map keys. Inserting or removing an
     * entry shifts every index that follows, so each use further down would point at another text.
     */
    private static final String[] STRINGS = {
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars("")), unmask(toChars("")), unmask(toChars("")), unmask(toChars("")),
            unmask(toChars(""))};

    /**
     * Most log calls below test isLoggable first, so the hex dumps and string concatenations in
     * their arguments are built only when that level is enabled.
     */
    private static final Logger LOG = GatedLogger.getLogger(unmask(toChars("")));
    /* base protocol AVPs whose names are blank here, by their RFC 6733 codes (DiameterDecoderImpl's, as MARBENwe's base-AVP accessors) */
    private static final int REDIRECT_HOST_CODE = 292;
    /**
     * Along with REDIRECT_HOST_CODE, these are used only when the dictionary lookup of the AVP
     * name returns -1; the AVP is then built by its protocol code with the M bit set.
     */
    private static final int REDIRECT_HOST_USAGE_CODE = 261;
    private static final int REDIRECT_MAX_CACHE_TIME_CODE = 262;
    /**
     * receiveMessage(message, from) writes these two result codes by number through setResultCode.
     * receiveMessage(message) looks its results up by name through setResultCodeByName, so on that
     * path the answer leaves without a Result-Code when the dictionary cannot name it.
     */
    private static final int DIAMETER_LOOP_DETECTED = 3005;
    private static final int DIAMETER_REDIRECT_INDICATION = 3006;
    /**
     * Requests stored by saveMessage, keyed by their Hop-by-Hop id as a Long. takeReturnHost
     * removes an entry, while getSavedHopByHopId only reads it.
     */
    private Hashtable savedMessages = new Hashtable();
    /**
     * Maps a key built from a request's Hop-by-Hop and End-to-End ids to the peer the request came
     * from. receiveMessage(message, from) fills it, and the send path reads and then removes the
     * entry, so a second send of the same request finds no sender.
     */
    private ConcurrentHashMap<String, String> pendingSessions = new ConcurrentHashMap<String, String>();
    /**
     * Set only to rtNoRouteFound, when a send finds no peer. The same status is returned as a
     * string to the caller.
     */
    private DiameterStatus lastStatus;
    /**
     * The code the dictionary gives, under vendor 0, to the state AVP that addHopTrackingAVP
     * places in the tracking group (both use the same name). Every reader of the tracking group
     * finds the state value by this code.
     */
    private int avpCode = getEngine().getDictionary().findAVPCode(0L, STRINGS[3]);
    /**
     * Kept for the realm-rewrite setting that the answer and request paths read on each send.
     */
    private DiameterStackImpl stack;
    /**
     * Null until setAgentMode is called; while it is null, isForwardingAgent decides by the
     * application name instead.
     */
    private DiameterRoute.LocalAction agentMode = null;
    /** Requests forwarded by this agent, by outgoing Hop-by-Hop and End-to-End ids. */
    private ConcurrentHashMap<String, ForwardedRequest> forwardedRequests = new ConcurrentHashMap<String, ForwardedRequest>();
    /**
     * Time of the last purge of forwardedRequests. It is volatile so concurrent sends see each
     * other's updates, and the initial 0 makes the first rememberForwarded call purge.
     */
    private volatile long lastPurge = 0L;

    /**
     * Where the answer of a forwarded request goes back: the peer the request came from and the
     * Hop-by-Hop id it had there.
     */
    private static final class ForwardedRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * Hop-by-Hop id the request carried on the link it arrived on; answerForwarded writes it
         * back into the answer.
         */
        final long hopByHopId;
        /**
         * Name of the sending peer; it is looked up again in the peer table when the answer
         * arrives, so a peer removed in between makes the answer undeliverable.
         */
        final String from;
        /**
         * Creation time in milliseconds; rememberForwarded drops entries that are older than its
         * cutoff.
         */
        final long time = System.currentTimeMillis();

        ForwardedRequest(long hopByHopId, String from) {
            this.hopByHopId = hopByHopId;
            this.from = from;
        }
    }

    /**
     * Sets what the agent does with the requests: RELAY or PROXY forward them, REDIRECT answers
     * them with the hosts of the redirect entries. Without a mode the application name decides.
     */
    public void setAgentMode(DiameterRoute.LocalAction mode) {
        // Applies to messages handled after this call; passing null restores the decision by
        // application name.
        this.agentMode = mode;
    }

    // true when the requests are forwarded (relay or proxy), false for a redirect agent
    boolean isForwardingAgent() {
        // An explicit mode decides first: RELAY and PROXY both count as forwarding, and only
        // REDIRECT does not.
        if (agentMode != null) {
            return agentMode != DiameterRoute.LocalAction.REDIRECT;
        }
        // Without a mode, an application name equal (ignoring case) to the configured text makes
        // this a forwarding agent; any other name makes it a redirect agent.
        return getApplicationName().equalsIgnoreCase(STRINGS[45]);
    }

    // hands a message to the agent listener of the application (a proxy agent prefers the proxy listener)
    private void deliverToListener(byte[] message) {
        DiameterListener agentListener = getDiameterListener();
        // Proxy delivery goes to a listener that implements only the proxy interface, or to one
        // that implements both when the mode is PROXY. A listener implementing both gets relay
        // delivery in any other mode, and a listener implementing neither receives nothing, so the
        // message is dropped here.
        if (agentListener instanceof DiameterProxyAgentListener
                && (agentMode == DiameterRoute.LocalAction.PROXY || !(agentListener instanceof DiameterRelayAgentListener))) {
            ((DiameterProxyAgentListener) agentListener).receiveProxyMessage(message);
        } else if (agentListener instanceof DiameterRelayAgentListener) {
            ((DiameterRelayAgentListener) agentListener).receiveRelayMessage(message);
        }
    }

    // asks the agent listener of the application whether the message may be forwarded
    private boolean isTrafficEnabled(String sessionId, String originHost, String originRealm, byte[] message) {
        DiameterListener agentListener = getDiameterListener();
        // Uses the same listener choice as deliverToListener, so the listener asked for permission
        // is the one that would receive the message.
        if (agentListener instanceof DiameterProxyAgentListener
                && (agentMode == DiameterRoute.LocalAction.PROXY || !(agentListener instanceof DiameterRelayAgentListener))) {
            return ((DiameterProxyAgentListener) agentListener).isTrafficEnabled(sessionId, originHost, originRealm, message);
        }
        if (agentListener instanceof DiameterRelayAgentListener) {
            return ((DiameterRelayAgentListener) agentListener).isTrafficEnabled(sessionId, originHost, originRealm, message);
        }
        // With no agent listener of either kind the traffic counts as not enabled. The send path
        // then relies only on the peer's traffic state to decide whether to forward.
        return false;
    }

    // remembers where the answer of a forwarded request goes back
    private void rememberForwarded(byte[] forwarded, long hopByHopId, String from, byte[] request) {
        // When the sender is unknown, the Origin-Host of the original request is used, so the
        // answer still has a peer to return to.
        if (from == null) {
            from = getEngine().getDecoder().getOriginHost(request);
        }
        // requests left unanswered for twice the pending timeout are forgotten (looked at once a second)
        long now = System.currentTimeMillis();
        // The table is scanned at most about once a second, which keeps the cost of the scan off
        // most sends.
        if (now - lastPurge > 1000L) {
            lastPurge = now;
            // The cutoff is twice the pending timeout, with a floor of one second. With a timeout
            // of 5000 ms, entries older than 10000 ms are dropped; a timeout of 200 ms is raised
            // to 1000 and gives 2000 ms.
            long oldest = now - 2 * Math.max(((DiameterStackImpl) getDiameterStack()).getPendingTimeout(), 1000L);
            forwardedRequests.values().removeIf(entry -> entry.time < oldest);
        }
        // Nothing is stored when the forwarded bytes are null or no sender is known. The key is
        // taken from the forwarded bytes, so this must run after the ids were rewritten for the
        // next peer; otherwise the answer from that peer would not match.
        if (forwarded != null && from != null) {
            forwardedRequests.put(getEngine().getDecoder().getHopByHopId(forwarded) + "/"
                    + getEngine().getDecoder().getEndToEndId(forwarded), new ForwardedRequest(hopByHopId, from));
        }
    }

    /*
     * Encrypts the AVPs of the hop tracking AVP of a forwarded request when the stack enables it.
     * Returns null when they cannot be encrypted: an error answer then goes back to the sender.
     */
    private byte[] encryptForwarded(byte[] message, byte[] request, String from) {
        // With AVP encryption switched off in the stack, the message passes through unchanged.
        if (!((DiameterStackImpl) getDiameterStack()).isCryptAvps()) {
            return message;
        }
        // Without a tracking AVP there is nothing to encrypt, and the message passes through
        // unchanged.
        MARBENxf tracking = (MARBENxf) getEngine().getDecoder().getPrivateAVP(message);
        if (tracking == null) {
            return message;
        }
        try {
            // The encrypted group replaces the plain one: the old tracking AVP is removed before
            // the encoded group is appended, so the outgoing message carries only one of them.
            tracking = ((DiameterStackImpl) getDiameterStack()).getMessageCrypter().encodeMessage(tracking);
            byte[] stripped = getEngine().getDecoder().removePrivateAVP(message);
            return getEngine().getEncoder().encodeGroupedAVP(tracking, new PacketBuffer(stripped));
        } catch (EncryptionException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[50]);
            }
            // On failure the original request is turned into an error answer carrying the
            // configured result and passed through setECmdFlg. It is then sent to the sender, or
            // to the request's Origin-Host when no sender is known.
            byte[] errorAnswer = setResultCodeByName(request, STRINGS[18]);
            errorAnswer = getEngine().getDecoder().setECmdFlg(errorAnswer);
            String sender = from != null ? from : getEngine().getDecoder().getOriginHost(request);
            MARBENkf to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(sender);
            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, errorAnswer);
            // Null tells the caller that the request has already been answered here and must not
            // be forwarded.
            return null;
        }
    }

    // sends an answer back to the peer its request came from; false when the request is unknown here
    private boolean answerForwarded(byte[] answer) {
        // The entry is removed, not just read, so each forwarded request serves one answer. A
        // duplicate answer finds no entry and falls through to the tracking-AVP route.
        ForwardedRequest forwarded = forwardedRequests.remove(getEngine().getDecoder().getHopByHopId(answer) + "/"
                + getEngine().getDecoder().getEndToEndId(answer));
        if (forwarded == null) {
            return false;
        }
        MARBENkf to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(forwarded.from);
        // The sender has left the peer table: the answer is dropped after logging, and true is
        // still returned so the caller does not try the tracking-AVP route as well.
        if (to == null) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[13] + forwarded.from);
            }
            return true;
        }
        // With realm rewrite on, the routing rules are applied for the sender's realm before the
        // answer goes back.
        if (this.stack.isRelayRealmRewrite()) {
            answer = applyRoutingRules(answer, to.getPeerRealm());
        }
        // Restores the Hop-by-Hop id the request had at the sender and keeps the End-to-End id
        // unchanged. The tracking AVP is stripped afterwards so it does not leave with the answer.
        byte[] message = to.withHopByHopAndEndToEndIds(answer, forwarded.hopByHopId, getEngine().getDecoder().getEndToEndIdAsLong(answer));
        message = getEngine().getDecoder().removePrivateAVP(message);
        ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
        return true;
    }

    /**
     * Main constructor. It keeps the stack so that every send can read its realm-rewrite setting.
     */
    public MARBENb(DiameterStackImpl stack, Properties properties, String applicationName, DiameterDictionaryImpl mainService, String realmName) throws DiameterException {
        super(stack, properties, applicationName, mainService, realmName);
        this.stack = stack;
    }

    /**
     * Same as the five-argument constructor with no main dictionary. The tables and the state AVP
     * code are assigned again after the delegation.
     */
    public MARBENb(DiameterStackImpl stack, Properties properties, String applicationName, String realmName) throws DiameterException {
        this(stack, properties, applicationName, null, realmName);

        savedMessages = new Hashtable();
        pendingSessions = new ConcurrentHashMap<String, String>();
        avpCode = getEngine().getDictionary().findAVPCode(0L, STRINGS[3]);
        this.stack = stack;
    }

    /**
     * Entry point for messages whose sending peer is not known. No sender is stored in
     * pendingSessions, so the send path uses the request's Origin-Host when it records the request
     * or answers with an error. In redirect mode, answers fall through both branches and are not
     * passed on.
     */
    @Override
    public void receiveMessage(byte[] message) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[44] + new String(message) + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[42]);
        }

        // As a forwarding agent, requests are checked for loops and then passed on. Answers that
        // carry the tracking AVP may go to the listener, and other answers are routed back through
        // sendMessage with no peer named.
        if (isForwardingAgent()) {
            if (getEngine().getDecoder().isRequestBit(message)) {
                if (isLoopFree(message)) {
                    // With an agent listener installed, the listener decides what happens and
                    // sends the message itself; without one, the request goes straight to
                    // automatic routing with no peer named.
                    if (((DiameterStackImpl) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                        deliverToListener(message);
                    } else {
                        sendMessage((String) null, message);
                    }
                    return;
                }
                // A loop was detected: the request is answered instead of forwarded. The result is
                // looked up by name, the message is passed through setECmdFlg, and the answer goes
                // to the peer named by its Origin-Host.
                LOG.log(Level.FINEST, STRINGS[41]);
                byte[] tempMessage = setResultCodeByName(message, STRINGS[43]);
                byte[] answer = getEngine().getDecoder().setECmdFlg(tempMessage);
                String originHost = getEngine().getDecoder().getOriginHost(message);
                MARBENkf routingPeer = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(routingPeer, answer);
            } else if (getEngine().getDecoder().hasPrivateAVP(message)) {
                // An answer reaches the listener only when the stack also asks for answers to be
                // given to it; otherwise it is routed back directly.
                if (((DiameterStackImpl) getDiameterStack()).LANRENIXCb().hasAgentListener() && ((DiameterStackImpl) getDiameterStack()).isRelayAnswersListener()) {
                    deliverToListener(message);
                } else {
                    sendMessage((String) null, message);
                }
            } else {
                sendMessage((String) null, message);
            }
        } else if ((getEngine().getDecoder().isRequestBit(message))) {
            // As a redirect agent, the rule for the Destination-Host is used first. The realm
            // rule, looked up by application and Destination-Realm, is the fallback when there is
            // no Destination-Host or no host rule.
            String originHost = getEngine().getDecoder().getOriginHost(message);
            String destHost = getEngine().getDecoder().getDestHost(message);

            RoutingRule rule = null;

            if (destHost != null) {
                rule = ((DiameterStackImpl) getDiameterStack()).findHostRule(destHost);
            }

            if (rule == null) {
                rule = ((DiameterStackImpl) getDiameterStack()).findRealmRule(getEngine().getDecoder().getAppId(message), getEngine().getDecoder().getDestRealm(message));
            }

            byte[] newMessage = message;
            if (rule != null) {
                // One Redirect-Host AVP is appended for each host of the rule, in the rule's
                // order.
                ArrayList peerNamesArrayList = rule.getHosts();
                for (int i = 0;
                        i < peerNamesArrayList.size();
                        i++) {
                    newMessage = addRedirectHost(newMessage, (String) peerNamesArrayList.get(i));
                }

                newMessage = setResultCodeByName(newMessage, STRINGS[40]);
                // The rule type becomes the Redirect-Host-Usage. A Redirect-Max-Cache-Time, taken
                // from the rule's order value, is added only when the type is not 0. For example,
                // type 2 with order 300 gives usage 2 and a cache time of 300, while type 0 gives
                // no cache time.
                newMessage = setRedirectHostUsage(newMessage, rule.getType());

                if (rule.getType() != 0) {
                    newMessage = setRedirectMaxCacheTime(newMessage, rule.getOrder());
                }

                newMessage = getEngine().getDecoder().setECmdFlg(newMessage);
            } else { // no routing rule: send an error
                // With no rule, the answer carries the no-route result configured in the stack.
                newMessage = setResultCodeByName(message, ((DiameterStackImpl) getDiameterStack()).getRelayNoRouteResult());
                newMessage = getEngine().getDecoder().setECmdFlg(newMessage);
            }

            // The answer goes to the peer named by the request's Origin-Host; if that name is not
            // in the peer table, the lookup yields null and that null is what is handed to
            // sendToPeer.
            if (newMessage != null) {
                MARBENkf answerPeer = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(answerPeer, newMessage);
            }
        }
    }

    /**
     * Entry point for messages whose sending peer is known. The peer is stored for each loop-free
     * request, so the forwarded request's Route-Record, its answer and any error answer can refer
     * to that peer instead of to the Origin-Host. Answers and redirect handling otherwise follow
     * receiveMessage(message).
     */
    public void receiveMessage(byte[] message, String from) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[44] + new String(message) + STRINGS[99] + from);
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[42]);
        }

        if (isForwardingAgent()) {
            if (getEngine().getDecoder().isRequestBit(message)) {
                if (isLoopFree(message)) {
                    // The two ids form the pendingSessions key, and the send path rebuilds it from
                    // the request it forwards. The sender is found only if the request still
                    // carries both ids when it is sent.
                    long hopByHopId = getEngine().getDecoder().getHopByHopIdAsLong(message);
                    long endToEndId = getEngine().getDecoder().getEndToEndId(message);

                    // Remember the sender so the answer can be routed back to it
                    pendingSessions.put(hopByHopId + "" + endToEndId, from);

                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[98] + from + STRINGS[23] + hopByHopId + STRINGS[24] + endToEndId);
                    }
                    if (((DiameterStackImpl) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                        deliverToListener(message);
                    } else {
                        sendMessage((String) null, message);
                    }
                    return;
                }
                LOG.log(Level.FINEST, STRINGS[41]);
                // A loop is answered with DIAMETER_LOOP_DETECTED written by number, so this answer
                // does not depend on the dictionary. It goes to the sending peer.
                byte[] tempMessage = setResultCode(message, DIAMETER_LOOP_DETECTED);
                byte[] answer = getEngine().getDecoder().setECmdFlg(tempMessage);
                MARBENkf routingPeer = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(from);
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(routingPeer, answer);
            } else if (getEngine().getDecoder().hasPrivateAVP(message)) {
                if (((DiameterStackImpl) getDiameterStack()).LANRENIXCb().hasAgentListener() && ((DiameterStackImpl) getDiameterStack()).isRelayAnswersListener()) {
                    deliverToListener(message);
                } else {
                    sendMessage((String) null, message);
                }
            } else {
                sendMessage((String) null, message);
            }
        } else if (getEngine().getDecoder().isRequestBit(message)) {
            String destHost = getEngine().getDecoder().getDestHost(message);

            RoutingRule rule = null;

            if (destHost != null) {
                rule = ((DiameterStackImpl) getDiameterStack()).findHostRule(destHost);
            }

            if (rule == null) {
                rule = ((DiameterStackImpl) getDiameterStack()).findRealmRule(getEngine().getDecoder().getAppId(message), getEngine().getDecoder().getDestRealm(message));
            }

            byte[] newMessage = message;
            if (rule != null) {
                ArrayList peerNamesArrayList = rule.getHosts();
                for (int i = 0;
                        i < peerNamesArrayList.size();
                        i++) {
                    newMessage = addRedirectHost(newMessage, (String) peerNamesArrayList.get(i));
                }

                // The redirect indication is written by number, unlike receiveMessage(message),
                // which looks it up by name.
                newMessage = setResultCode(newMessage, DIAMETER_REDIRECT_INDICATION);
                newMessage = setRedirectHostUsage(newMessage, rule.getType());

                if (rule.getType() != 0) {
                    newMessage = setRedirectMaxCacheTime(newMessage, rule.getOrder());
                }

                newMessage = getEngine().getDecoder().setECmdFlg(newMessage);
            } else { // no routing rule: send an error
                newMessage = setResultCodeByName(message, ((DiameterStackImpl) getDiameterStack()).getRelayNoRouteResult());
                newMessage = getEngine().getDecoder().setECmdFlg(newMessage);
            }

            if (newMessage != null) {
                // The redirect or error answer goes to the peer the request arrived from, not to
                // its Origin-Host.
                MARBENkf answerPeer = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(from);
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(answerPeer, newMessage);
            }
        }
    }

    // Returns false when the local host already appears in the message's Route-Record AVPs
    boolean isLoopFree(byte[] message) {
        // A null Route-Record list counts as loop-free. The local FQDN is compared ignoring case,
        // so a Route-Record holding the local name in other letter case still counts as a loop.
        boolean result = true;

        List routeRecordAVPs = getEngine().getDecoder().getRouteRecordAVPs(message);
        if (routeRecordAVPs != null) {
            for (int i = 0;
                    i < routeRecordAVPs.size();
                    i++) {
                DiameterOctetStringAVP peerNameAVP = (DiameterOctetStringAVP) routeRecordAVPs.get(i);
                if (peerNameAVP.getStringValue().equalsIgnoreCase(getDiameterStack().getLocalFQDN())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The send paths pass a null host, so the Route-Record carries `from`, the peer the request
     * came from. Returns null when appending fails, and the message unchanged when no AVP can be
     * built.
     */
    byte[] addRouteRecord(String host, byte[] message, String from) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[75] + host + STRINGS[5] + new String(message) + STRINGS[48] + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[74]);
        }

        try {
            if (host == null) {
                host = from;
            }

            MARBENag routeRecord = (MARBENag) getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[73], STRINGS[1], host);
            if (routeRecord == null && host != null) { // blank name: the Route-Record by its RFC 6733 code (6.1.9)
                routeRecord = new MARBENag(STRINGS[73], STRINGS[1], host);
                routeRecord.setCode(DiameterDecoderImpl.ROUTE_RECORD);
                routeRecord.setMBit(true);
            }
            // With neither a dictionary entry nor a host, the request goes on without this hop
            // recorded.
            if (routeRecord == null) {
                return message;
            }
            LOG.log(Level.FINEST, STRINGS[72], routeRecord.toString());
            // The Route-Record is appended after the existing AVPs, so Route-Records accumulate in
            // the order they were added; isInRouteRecord, isLoopFree and the index computed in
            // MARBENf read that list.
            return getEngine().getDecoder().appendAVP(routeRecord, new PacketBuffer(message)).toByteArray();
        } catch (DiameterInvalidMessageException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[74], ex, ex.getMessage()});
            }
            return null;
        }
    }

    /**
     * A second save with the same Hop-by-Hop id replaces the first request.
     */
    void saveMessage(long hopByHopId, byte[] message) {
        savedMessages.put(new Long(hopByHopId), message);
    }

    /**
     * Consumes the saved request that matches the answer's Hop-by-Hop id and returns the host to
     * send the answer to. The Route-Record the decoder gives is preferred, with the Origin-Host as
     * fallback; null is returned when nothing was saved.
     */
    String takeReturnHost(byte[] answerMessage) {
        Long key = new Long(getEngine().getDecoder().getHopByHopIdAsLong(answerMessage));
        if (!savedMessages.containsKey(key)) {
            return null;
        }

        byte[] originMessage = (byte[]) savedMessages.remove(new Long(getEngine().getDecoder().getHopByHopIdAsLong(answerMessage)));

        String result = getEngine().getDecoder().getRouteRecord(originMessage);
        if (result == null) {
            result = getEngine().getDecoder().getOriginHost(originMessage);
        }

        return result;
    }

    /**
     * Reads without removing, so it gives a result only while the entry exists: call it before
     * takeReturnHost for the same answer.
     */
    long getSavedHopByHopId(byte[] answerMessage) {
        byte[] originMessage = (byte[]) savedMessages.get(new Long(getEngine().getDecoder().getHopByHopIdAsLong(answerMessage)));

        return getEngine().getDecoder().getHopByHopIdAsLong(originMessage);
    }

    /**
     * Adds one Redirect-Host AVP holding the peer name. Returns the message unchanged when no AVP
     * can be built, and null when appending fails.
     */
    byte[] addRedirectHost(byte[] message, String configuredPeerFQDN) {
        MARBENag redirectHostAVP = (MARBENag) getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[63], STRINGS[1], configuredPeerFQDN);
        if (redirectHostAVP == null && configuredPeerFQDN != null) { // blank name: the Redirect-Host by its RFC 6733 code
            redirectHostAVP = new MARBENag(STRINGS[63], STRINGS[1], configuredPeerFQDN);
            redirectHostAVP.setCode(REDIRECT_HOST_CODE);
            redirectHostAVP.setMBit(true);
        }
        if (redirectHostAVP == null) {
            return message;
        }

        try {
            return getEngine().getDecoder().appendAVP(redirectHostAVP,
                    new PacketBuffer(message)).toByteArray();
        } catch (DiameterInvalidMessageException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[64], ex, ex.getMessage()});
            }
            return null;
        }
    }

    /**
     * A dictionary that cannot name the result returns -1, and the message is then returned
     * untouched, so the answer goes out without a Result-Code.
     */
    byte[] setResultCodeByName(byte[] originMessage, String resultName) {
        // a result the dictionary cannot name has no value: the answer goes without it
        int resultCode = getEngine().getDictionary().findReturnCode(STRINGS[1], resultName);
        if (resultCode == -1) {
            return originMessage;
        }
        return setResultCode(originMessage, resultCode);
    }

    /**
     * Writes the Result-Code as an Unsigned32 value through setUnsigned32AVP. Any
     * DiameterException or runtime failure returns the original bytes, so callers always get a
     * message to send back.
     */
    byte[] setResultCode(byte[] originMessage, int resultCode) {
        MARBENbg responseCodeAVP;

        try {
            responseCodeAVP = new MARBENbg(STRINGS[95], STRINGS[1],

                    resultCode);
            if (getEngine().getDictionary().findAVPCode(0L, STRINGS[95]) == -1) { // blank name: the Result-Code by its RFC 6733 code
                responseCodeAVP.setCode(DiameterDecoderImpl.RESULT_CODE);
                responseCodeAVP.setMBit(true);
            }

            return getEngine().getDecoder().setUnsigned32AVP(responseCodeAVP,

                    new PacketBuffer(originMessage)).toByteArray();

        } catch (DiameterException | RuntimeException ex) {

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56],
                        new Object[]{STRINGS[94], ex, ex.getMessage()});
            }

            // the answer still goes back, without the result code the dictionary cannot give
            return originMessage;
        }

    }

    /**
     * Called before the Hop-by-Hop id is replaced, so the state value keeps the id the request
     * arrived with. The reply path takes the first field of that value as the Hop-by-Hop id to
     * restore and the second as the peer to answer; the host AVP holds originHost, or the local
     * FQDN when it is null.
     */
    private byte[] addHopTrackingAVP(String originHost, byte[] message, String from) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[2] + originHost + STRINGS[5] + new String(message) + "" + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[8]);
        }

        // The send paths pass a null originHost, so the host AVP in the tracking group holds the
        // local FQDN.
        String localFQDN = getEngine().getProvider().getDiameterStack().getLocalFQDN();
        long hopByHopId = getEngine().getDecoder().getHopByHopIdAsLong(message);

        if (originHost == null) {
            originHost = localFQDN;
        }

        MARBENxf trackingAVP = (MARBENxf) getEngine().getProvider().getDiameterStack().getDiameterMessageFactory().createGroupedAVP(STRINGS[6], STRINGS[1]);
        MARBENag hostAVP = (MARBENag) getEngine().getProvider().getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[0], STRINGS[1], originHost);
        MARBENag stateAVP = (MARBENag) getEngine().getProvider().getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[3], STRINGS[1], "" + hopByHopId + "" + from);
        if (trackingAVP == null || hostAVP == null || stateAVP == null) {
            // the dictionary does not know the AVPs: the answer is routed back by the forwarded requests table
            return message;
        }

        trackingAVP.add(hostAVP);
        trackingAVP.add(stateAVP);

        LOG.log(Level.FINEST, STRINGS[4], trackingAVP.toString());

        // The group is appended to the message, and the later steps and the reply path find it
        // again through getPrivateAVP.
        return getEngine().getEncoder().encodeGroupedAVP(trackingAVP, new PacketBuffer(message));
    }

    /**
     * Appends the route marker and routeChoice to the state value only when the marker is absent.
     * A request that already carries an index keeps it, and the bytes are returned as given;
     * without a tracking AVP or state AVP nothing changes either.
     */
    private byte[] addRouteIndexToTracking(byte[] origMessage, int routeChoice) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[91] + DiameterDecoderImpl.toHex(origMessage) + "" + routeChoice + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[93]);
        }

        byte[] result = origMessage;

        DiameterDecoderImpl diameterMessage = getEngine().getDecoder();
        MARBENxf trackingAVP = (MARBENxf) diameterMessage.getPrivateAVP(origMessage);

        if (trackingAVP != null) {
            ArrayList avps = trackingAVP.findAllByCode(avpCode);
            if (avps != null && !avps.isEmpty()) {
                boolean isUpdated = false;
                MARBENag hopByHopId_AVP = (MARBENag) avps.get(0);
                String strValue = hopByHopId_AVP.getStringValue();
                if (strValue.indexOf(STRINGS[92]) == -1) {
                    strValue += STRINGS[92] + routeChoice;
                    isUpdated = true;
                }
                if (isUpdated) {
                    // The edited AVP is put back into the group, and the old group is removed from
                    // the bytes before the new one is encoded, because the message bytes change
                    // only through re-encoding.
                    trackingAVP.remove(hopByHopId_AVP);
                    hopByHopId_AVP.setStringValue(strValue);
                    trackingAVP.add(hopByHopId_AVP);
                    result = diameterMessage.removePrivateAVP(origMessage);
                    result = getEngine().getEncoder().encodeGroupedAVP(trackingAVP,
                            new PacketBuffer(result));
                }
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[93]);
        }

        return result;
    }

    /**
     * Writes the Redirect-Host-Usage. Any failure returns the original bytes, so the redirect
     * answer then leaves without a usage.
     */
    byte[] setRedirectHostUsage(byte[] origMessage, int usage) {
        Integer32Avp usageAVP;

        try {

            if (getEngine().getDictionary().findAVPCode(0L, STRINGS[84]) == -1) { // blank name: the Redirect-Host-Usage by its RFC 6733 code, the usage is its value
                usageAVP = new Integer32Avp(STRINGS[84], STRINGS[1], usage);
                usageAVP.setCode(REDIRECT_HOST_USAGE_CODE);
                usageAVP.setMBit(true);
                return getEngine().getDecoder().setInteger32AVP(usageAVP, new PacketBuffer(origMessage)).toByteArray();
            }
            // With a dictionary entry, the AVP is created through the dictionary and its value is
            // found by enumerated name, so the number written follows the dictionary rather than
            // the usage argument.
            usageAVP =
                    (Integer32Avp) getEngine().getDictionary().createAVP(STRINGS[84],
                    STRINGS[1], STRINGS[85]);

            String usageName = null;

            // Usages 0 to 6 each select a name; any other value leaves usageName null for the
            // enumerated lookup.
            switch (usage) {

                case 0: {
                    usageName = STRINGS[83];
                    break;
                }

                case 1: {
                    usageName = STRINGS[86];
                    break;
                }

                case 2: {
                    usageName = STRINGS[81];
                    break;
                }

                case 3: {
                    usageName = STRINGS[82];
                    break;
                }

                case 4: {
                    usageName = STRINGS[88];
                    break;
                }

                case 5: {
                    usageName = STRINGS[90];
                    break;
                }

                case 6: {
                    usageName = STRINGS[89];
                    break;
                }

            }

            usageAVP.setValue(getEngine().getDictionary().findEnumCode(STRINGS[1], STRINGS[84], usageName));

            return getEngine().getDecoder().setInteger32AVP(usageAVP,
                    new PacketBuffer(origMessage)).toByteArray();

        } catch (DiameterException | RuntimeException ex) {

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[87],
                        new Object[]{STRINGS[29], ex.getMessage()});
            }

            return origMessage;
        }

    }

    /**
     * Callers pass the chosen peer's realm for answers and null for requests, in which case the
     * message's Destination-Realm is used. The route choice comes from the stack's routing table
     * for that realm, application and command.
     */
    byte[] applyRoutingRules(byte[] origMessage, String destRealm) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[79] + DiameterDecoderImpl.toHex(origMessage) + "" + destRealm + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[80]);
        }
        byte[] result = origMessage;
        if (destRealm == null) {
            destRealm = getEngine().getDecoder().getDestRealm(result);
        }
        long appId = getEngine().getDecoder().getAppId(result);
        int cmdCode = getEngine().getDecoder().getCmdCode(result);
        int firstRoute = getEngine().getDecoder().getRouteIndex(result);

        // Search the routing table with the realm, application and command of the message
        int routeChoice = ((DiameterStackImpl) getEngine().getProvider().getDiameterStack()).findRouteChoice(destRealm, appId, cmdCode);

        // No matching routing entry: the message keeps whatever route index it had.
        if (routeChoice == -1) {
            return result;
        }

        // A message without a route index (-1) simply receives the chosen one.
        if (firstRoute == -1) {
            return getEngine().getDecoder().setRouteIndexIfAbsent(result, routeChoice);
        }

        boolean isSequential = ((DiameterStackImpl) getEngine().getProvider().getDiameterStack()).isRoutingSequential();
        // In sequential routing the choice always replaces the index; otherwise only a lower
        // choice does. Existing index 3: choice 1 replaces it, while choice 5 leaves 3 in place.
        if (isSequential || routeChoice < firstRoute) {
            return getEngine().getDecoder().replaceRouteIndex(result, routeChoice);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[80]);
        }

        return result;
    }

    /**
     * Writes the cache time as an Unsigned32 value; a failure returns the original bytes, so the
     * answer then leaves without it.
     */
    byte[] setRedirectMaxCacheTime(byte[] origMessage, long cacheTime) {
        MARBENbg cacheTimeAVP;
        try {
            cacheTimeAVP = new MARBENbg(STRINGS[71], STRINGS[1], cacheTime);
            if (getEngine().getDictionary().findAVPCode(0L, STRINGS[71]) == -1) { // blank name: the Redirect-Max-Cache-Time by its RFC 6733 code
                cacheTimeAVP.setCode(REDIRECT_MAX_CACHE_TIME_CODE);
                cacheTimeAVP.setMBit(true);
            }

            return getEngine().getDecoder().setUnsigned32AVP(cacheTimeAVP, new PacketBuffer(origMessage)).toByteArray();

        } catch (DiameterException | RuntimeException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[70], ex, ex.getMessage()});
            }
            return origMessage;
        }
    }

    /**
     * A null route sends with no peer named, so the message is routed automatically.
     */
    @Override
    public String sendMessage(DiameterRoute route, byte[] data) {
        if (route != null) {
            return sendMessage(route.getRemotePeerFQDN(), data);
        } else {
            return sendMessage((String) null, data);
        }
    }

    /**
     * Answers go back either through forwardedRequests and the tracking state (no peer named) or
     * straight to the named peer. Requests get a peer by name, then by Destination-Host, then by
     * relay routes for the realm and application, then by any route for the realm; they are then
     * decorated and forwarded, or answered with the stack's no-route result when nothing usable is
     * found.
     */
    @Override
    public String sendMessage(String peerFQDN, byte[] data) {
        byte[] message = null; // Final Message to send

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[30] + peerFQDN + STRINGS[5] + new String(data) + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[29]);
        }

        MARBENkf to = null;
        boolean isRequest = getEngine().getDecoder().isRequestBit(data);
        if (!isRequest) {
            // With no peer named, an answer is matched through forwardedRequests first and through
            // its tracking state only when that fails.
            if (peerFQDN == null) {
                // Routing by reply
                if (answerForwarded(data)) {
                    return DiameterStatus.ok.toString();
                }
                // The tracking route is the fallback for answers that forwardedRequests does not
                // know, such as entries already purged.
                MARBENxf trackingAVP = null;
                if ((trackingAVP = (MARBENxf) getEngine().getDecoder().getPrivateAVP(data)) == null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.INFO, STRINGS[12]);
                    }
                    // Without a tracking AVP there is no way back, so the answer is dropped and ok
                    // is still returned.
                    return DiameterStatus.ok.toString();
                }

                MARBENag rrValue = null;
                ArrayList list = trackingAVP.findAllByCode(avpCode);
                if (list != null && list.size() > 0) {
                    rrValue = (MARBENag) list.get(0);
                }
                if (rrValue == null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.INFO, STRINGS[27]);
                    }
                    return DiameterStatus.ok.toString();
                }
                String rrValueString = rrValue.getStringValue();
                // the value is split on a blank separator: too few parts means it cannot be read
                if (rrValueString == null || rrValueString.split("").length < 2) {
                    return DiameterStatus.ok.toString();
                }
                // The first field is the original Hop-by-Hop id, parsed as a long below. The
                // second is the peer to answer, cut at a marker when one is present.
                String hopByHopIdStr = rrValueString.split("")[0];
                String peerFqdn = rrValueString.split("")[1];
                if (peerFqdn.indexOf("") != -1) {
                    peerFqdn = peerFqdn.substring(0, peerFqdn.indexOf(""));
                }

                // Both fields come from split, so this branch is taken whenever the length check
                // above passed.
                if (hopByHopIdStr != null && peerFqdn != null) {
                    to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(peerFqdn);
                } else {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[34]);
                    }
                    return DiameterStatus.ok.toString();
                }
                // An unknown return peer drops the answer while still reporting ok.
                if (to != null) {
                    if (this.stack.isRelayRealmRewrite()) {
                        data = applyRoutingRules(data, to.getPeerRealm());
                    }
                    // Set the Hop-by-Hop Identifier value
                    message = to.withHopByHopAndEndToEndIds(data, Long.parseLong(hopByHopIdStr), getEngine().getDecoder().getEndToEndIdAsLong(data));

                    // The tracking AVP is stripped only after the ids are set, so it does not
                    // leave with the answer.
                    message = getEngine().getDecoder().removePrivateAVP(message);
                    ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                }
                return DiameterStatus.ok.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
            }
            // An answer sent to a named peer gets the realm rewrite only: its ids are left as they
            // are.
            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(peerFQDN);
            if (to != null) {
                if (this.stack.isRelayRealmRewrite()) {
                    data = applyRoutingRules(data, to.getPeerRealm());
                }
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, data);
                return DiameterStatus.ok.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[13] + peerFQDN);
            }

            // Only this answer case and the unusable named peer for requests report
            // rtNoRouteFound; the automatic request path sends an error answer instead.
            lastStatus = DiameterStatus.rtNoRouteFound;
            return lastStatus.toString();
        }

        // Requests get the realm rewrite before any ids or indexes are read, so the route index
        // read later reflects it.
        if (stack.isRelayRealmRewrite()) {
            data = applyRoutingRules(data, null);
        }

        int applicationId = getEngine().getDecoder().getAppId(data);

        String sessionId =
                getEngine().getDecoder().getSessionId(data);
        long hopByHopId =
                getEngine().getDecoder().getHopByHopId(data);
        long endToEndId =
                getEngine().getDecoder().getEndToEndId(data);
        // The key matches the one built by receiveMessage(message, from), and removing it means
        // each received request finds its sender once. from is null for requests that were not
        // received with a known sender.
        String from = pendingSessions.get(hopByHopId + "" + endToEndId);

        pendingSessions.remove(hopByHopId + "" + endToEndId);

        boolean isRelayed = false;

        // A relay agent with a listener uses the listener's verdict. Without a listener isRelayed
        // stays false, and only the peer's traffic state can allow the send.
        boolean isRelayAgent = ((DiameterStackImpl) getDiameterStack()).isRelayAgent();
        if (isRelayAgent) {

            if (((DiameterStackImpl) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                isRelayed = isTrafficEnabled(sessionId,
                        getEngine().getDecoder().getOriginHost(data),
                        getEngine().getDecoder().getOriginRealm(data),
                        data);
            }
        }

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, STRINGS[15] + from + STRINGS[23] + hopByHopId + STRINGS[24] + endToEndId);
        }

        if (peerFQDN != null) {

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
            }

            // A named peer missing from the peer table gives rtNoRouteFound, with no error answer.
            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(peerFQDN);

            if (to != null) {
                // The peer already handled this message: look for another route
                if (isInRouteRecord(data, to.getFQDN())) {
                    // The alternate route excludes this peer and the peers already recorded in the
                    // tracking group; if there is none, to becomes null and rtNoRouteFound is
                    // returned.
                    DiameterRoute route = findAlternateRoute(data, to.getFQDN());
                    if (route != null) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                        }
                        to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                    } else {
                        to = null;
                    }
                }

                // Sending is allowed for any non-relay agent, for traffic the listener enabled, or
                // when the peer's traffic state has the ENABLE_SEND_DISABLE_RECEIVE bit.
                if (to != null
                        && (!isRelayAgent || isRelayed
                        || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {

                    // The order matters. The tracking group comes first so it captures the
                    // incoming Hop-by-Hop id; then the next peer, the route index and the
                    // Route-Record are added. The ids are replaced after that, encryption comes
                    // after all tracking edits because it replaces the group, and the request is
                    // recorded last, under the outgoing ids.
                    message = addHopTrackingAVP(null, data, from);
                    message = addPeerToTracking(message, to.getFQDN());
                    if (this.stack.isRelayRealmRewrite()) {
                        // The route index is read from data after the realm rewrite; -1 means
                        // none, and nothing is added to the tracking group.
                        int newRoute = getEngine().getDecoder().getRouteIndex(data);
                        if (newRoute > -1) {
                            message = addRouteIndexToTracking(message, newRoute);
                        }
                        message = addRouteRecord(null, message, from);
                    } else {
                        message = addRouteRecord(null, message, from);
                    }

                    // A fresh Hop-by-Hop id from the chosen peer, so the answer from that peer is
                    // matched; the End-to-End id is kept.
                    long nextHopByHopId = to.getNextHopByHopId();
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[14] + nextHopByHopId);
                    }
                    message = to.withHopByHopAndEndToEndIds(message,
                            nextHopByHopId,
                            getEngine().getDecoder().getEndToEndIdAsLong(message));
                    message = encryptForwarded(message, data, from);
                    // Encryption failed and an error answer has already gone back, so nothing is
                    // forwarded.
                    if (message == null) {
                        return DiameterStatus.ok.toString();
                    }
                    rememberForwarded(message, hopByHopId, from, data);
                    ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);

                    return DiameterStatus.ok.toString();
                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[32] + peerFQDN);
                }

                // The named peer exists but cannot be used: status only, with no error answer
                // sent.
                lastStatus = DiameterStatus.rtNoRouteFound;
                return lastStatus.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[13] + peerFQDN);
            }

            lastStatus = DiameterStatus.rtNoRouteFound;
            return lastStatus.toString();
        }

        // No peer given, use Dest-Host then Dest-Realm
        String destHost = getEngine().getDecoder().getDestHost(data);
        // Destination-Host picks a peer directly only when that name is in the peer table.
        if (destHost != null) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[17] + destHost);
            }
            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(destHost);
        }

        if (to == null) { // Look up peers by destination realm and application
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[26] + destHost);
            }
            String destRealm = getEngine().getDecoder().getDestRealm(data);
            // Relay routes for the realm and application; chooseRoute picks among them with the
            // session id and no exclusions.
            List peerFQDNsAndAppId = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().getRelayRoutes(destRealm, applicationId);

            if (!peerFQDNsAndAppId.isEmpty()) {
                DiameterRoute route = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().chooseRoute(peerFQDNsAndAppId, null, applicationId, sessionId);
                if (route != null) {
                    to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                }

            }
            if (to == null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[31] + applicationId + STRINGS[22] + destRealm);
                }
            }
        }
        if (to == null) { // No peer found
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[33]);
            }
            String destRealm = getEngine().getDecoder().getDestRealm(data);
            // The last resort: routes for the realm under application -1.
            List peerFQDNsAndAppId = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().getRoutes(destRealm, -1L);

            if (!peerFQDNsAndAppId.isEmpty()) {
                DiameterRoute route = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().chooseRoute(peerFQDNsAndAppId, null, applicationId, sessionId);
                if (route != null) {
                    to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                }

            }
            if (to == null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[28] + destRealm);
                }
            }
        }

        if (to != null) {
            // The same Route-Record check as for a named peer, so a peer the request already
            // passed through is avoided.
            if (isInRouteRecord(data, to.getFQDN())) {
                DiameterRoute route = findAlternateRoute(data, to.getFQDN());

                if (route != null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                    }
                    to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                } else {
                    to = null;
                }
            }

            // The same send conditions and decoration order as for a named peer.
            if (to != null
                    && (!isRelayAgent || isRelayed
                    || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {
                message = addHopTrackingAVP(null, data, from);
                message = addPeerToTracking(message, to.getFQDN());
                if (this.stack.isRelayRealmRewrite()) {
                    int newRoute = getEngine().getDecoder().getRouteIndex(data);
                    if (newRoute > -1) {
                        message = addRouteIndexToTracking(message, newRoute);
                    }
                    message = addRouteRecord(null, message, from);
                } else {
                    message = addRouteRecord(null, message, from);
                }

                message = to.withHopByHopAndEndToEndIds(message, to.getNextHopByHopId(), getEngine().getDecoder().getEndToEndIdAsLong(message));
                message = encryptForwarded(message, data, from);
                if (message == null) {
                    return DiameterStatus.ok.toString();
                }
                rememberForwarded(message, hopByHopId, from, data);
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                return DiameterStatus.ok.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[16]);
            }

            // A peer was found but cannot be used: the request is answered with the configured
            // no-route result, sent to the sender or, without one, to the Origin-Host. ok is
            // returned because the request has been answered.
            message = setResultCodeByName(data, ((DiameterStackImpl) getDiameterStack()).getRelayNoRouteResult());
            message = getEngine().getDecoder().setECmdFlg(message);
            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(from != null ? from : getEngine().getDecoder().getOriginHost(data));
            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);

            return DiameterStatus.ok.toString();
        }

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, STRINGS[21]);
        }

        // No peer at all: the same error answer goes to the same destination.
        message = setResultCodeByName(data, ((DiameterStackImpl) getDiameterStack()).getRelayNoRouteResult());
        message = getEngine().getDecoder().setECmdFlg(message);
        to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(from != null ? from : getEngine().getDecoder().getOriginHost(data));
        ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);

        return DiameterStatus.ok.toString();
    }

    /**
     * Delegates with isProxyTrafficEnabled false, so a relay agent still asks its listener before
     * forwarding.
     */
    @Override
    public String sendMessage(String peerFQDN, byte[] data, String peerOrigin, boolean checkFlag) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[30] + peerFQDN + STRINGS[5] + new String(data) + STRINGS[5] + peerOrigin + STRINGS[48] + checkFlag + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[29]);
        }

        return sendMessage(peerFQDN, data, peerOrigin, checkFlag, false);
    }

    /**
     * Like sendMessage(String, byte[]), with additional validation up front, an optional check
     * flag in the tracking group, and an optional relay rewrite using peerOrigin. Failures end in
     * an error answer with a fixed result sent to the Origin-Host. A
     * DiameterInvalidMessageException, here from the validation, gives null instead of a status.
     */
    public String sendMessage(String peerFQDN, byte[] data, String peerOrigin, boolean checkFlag, boolean isProxyTrafficEnabled) {

        byte[] message = null; // Final Message to send

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[30] + peerFQDN + STRINGS[5] + new String(data) + STRINGS[5] + peerOrigin + STRINGS[48] + checkFlag + "" + isProxyTrafficEnabled + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[29]);
        }

        try {
            // Reject the message according to the stack's validation settings
            int appIdCheck = ((DiameterStackImpl) stack).MARBENzb().MARBENb();

            // The value 0 lets the message through. 1 and any other non-zero value both throw,
            // with different texts, and the catch at the end turns either into a null return.
            if (appIdCheck != 0) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, STRINGS[46], new Object[]{STRINGS[29], STRINGS[58]});
                }

                if (appIdCheck == 1) {
                    LOG.log(Level.SEVERE, STRINGS[60]);
                    throw new DiameterInvalidMessageException(STRINGS[53]);
                }
                LOG.log(Level.SEVERE, STRINGS[51]);
                throw new DiameterInvalidMessageException(STRINGS[61]);

            }

            // A stateless engine also needs MARBENc() to return true, or the message is rejected
            // the same way.
            if (engine.isStateless()) {

                boolean accepted =
                        ((DiameterStackImpl) stack).MARBENzb().MARBENc();

                if (!accepted) {
                    LOG.log(Level.SEVERE, STRINGS[49]);
                    throw new DiameterInvalidMessageException(STRINGS[59]);
                }

            }

            MARBENkf to = null;
            boolean isRequest = getEngine().getDecoder().isRequestBit(data);
            if (!isRequest) {

                // Answers are handled exactly as in sendMessage(String, byte[]).
                if (peerFQDN == null) {
                    // Routing by reply
                    if (answerForwarded(data)) {
                        return DiameterStatus.ok.toString();
                    }
                    MARBENxf trackingAVP = null;
                    if ((trackingAVP = (MARBENxf) getEngine().getDecoder().getPrivateAVP(data)) == null) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, STRINGS[12]);
                        }
                        return DiameterStatus.ok.toString();
                    }

                    MARBENag rrValue = null;
                    ArrayList list = trackingAVP.findAllByCode(avpCode);
                    if (list != null && list.size() > 0) {
                        rrValue = (MARBENag) list.get(0);
                    }
                    if (rrValue == null) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, STRINGS[27]);
                        }

                        return DiameterStatus.ok.toString();
                    }
                    String rrValueString = rrValue.getStringValue();
                    // the value is split on a blank separator: too few parts means it cannot be read
                    if (rrValueString == null || rrValueString.split("").length < 2) {
                        return DiameterStatus.ok.toString();
                    }
                    String hopByHopIdStr = rrValueString.split("")[0];
                    String peerFqdn = rrValueString.split("")[1];
                    if (peerFqdn.indexOf("") != -1) {
                        peerFqdn = peerFqdn.substring(0, peerFqdn.indexOf(""));
                    }

                    if (hopByHopIdStr != null
                            && peerFqdn != null) {
                        to =
                                ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().
                                getPeerTable().
                                findByName(peerFqdn);
                    } else {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, STRINGS[34]);
                        }

                        return DiameterStatus.ok.toString();
                    }

                    if (to != null) {
                        if (this.stack.isRelayRealmRewrite()) {
                            data = applyRoutingRules(data, to.getPeerRealm());
                        }
                        // Set the Hop-by-Hop Identifier value
                        message = to.withHopByHopAndEndToEndIds(data,
                                Long.parseLong(hopByHopIdStr),
                                getEngine().getDecoder().
                                getEndToEndIdAsLong(data));

                        message = getEngine().getDecoder().removePrivateAVP(message);
                        ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                    }
                    return DiameterStatus.ok.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
                }

                to =
                        ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().
                        getPeerTable().
                        findByName(peerFQDN);

                if (to != null) {
                    if (this.stack.isRelayRealmRewrite()) {
                        data = applyRoutingRules(data, to.getPeerRealm());
                    }

                    ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, data);
                    return DiameterStatus.ok.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[13] + peerFQDN);
                }

                lastStatus = DiameterStatus.rtNoRouteFound;
                return lastStatus.toString();

            }

            if (stack.isRelayRealmRewrite()) {
                data = applyRoutingRules(data, null);
            }

            int applicationId = getEngine().getDecoder().getAppId(data);

            String sessionId =
                    getEngine().getDecoder().getSessionId(data);
            long hopByHopId =
                    getEngine().getDecoder().getHopByHopId(data);
            long endToEndId =
                    getEngine().getDecoder().getEndToEndId(data);

            // true skips the listener's permission check; false asks the listener, as the
            // four-argument send does.
            boolean isRelayed = isProxyTrafficEnabled;

            boolean isRelayAgent = ((DiameterStackImpl) getDiameterStack()).isRelayAgent();
            if (isRelayAgent && !isRelayed) {
                if (((DiameterStackImpl) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                    isRelayed = isTrafficEnabled(sessionId,
                            getEngine().getDecoder().getOriginHost(data),
                            getEngine().getDecoder().getOriginRealm(data),
                            data);
                }
            }

            // The sender is consumed here just as in the four-argument send, so each received
            // request finds its sender once.
            String from = pendingSessions.get(hopByHopId + "" + endToEndId);

            pendingSessions.remove(hopByHopId + "" + endToEndId);

            if (peerFQDN != null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
                }

                to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(peerFQDN);

                if (to != null) {
                    // The peer already handled this message: look for another route
                    if (isInRouteRecord(data, to.getFQDN())) {
                        DiameterRoute route = findAlternateRoute(data, to.getFQDN());

                        if (route != null) {
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                            }
                            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                        } else {
                            to = null;
                        }
                    }

                    if (to != null
                            && (!isRelayAgent || isRelayed
                            || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {

                        // Decoration follows the four-argument send, except that the Route-Record
                        // is added in one place after the optional route index.
                        message = addHopTrackingAVP(null, data, from);
                        message = addPeerToTracking(message, to.getFQDN());
                        if (this.stack.isRelayRealmRewrite()) {
                            int newRoute = getEngine().getDecoder().getRouteIndex(data);
                            if (newRoute > -1) {
                                message = addRouteIndexToTracking(message, newRoute);
                            }
                        }
                        message = addRouteRecord(null, message, from);
                        // With checkFlag false nothing is added, and any check value already in
                        // the tracking group is left unchanged.
                        if (checkFlag) {
                            message = addCheckFlagToTracking(message, checkFlag);
                        }
                        message =
                                to.withHopByHopAndEndToEndIds(message,
                                to.getNextHopByHopId(),
                                getEngine().getDecoder().getEndToEndIdAsLong(message));
                        // Recorded before the relay rewrite and encryption, under the ids already
                        // set for the next peer.
                        rememberForwarded(message, hopByHopId, from, data);

                        // Relay rewrite: MARBENc writes peerOrigin into the state value, MARBENf
                        // rewrites the origin and the Route-Records, and MARBENi records the
                        // destination hosts it collected. Any exception turns the request into an
                        // error answer to the Origin-Host, and nothing is forwarded.
                        if (((DiameterStackImpl) getDiameterStack()).isRelayRewrite()) {
                            try {
                                if (peerOrigin != null) {
                                    message = MARBENc(message, peerOrigin);
                                }

                                HashMap properties = MARBENf(message, peerOrigin);

                                if (properties != null) {
                                    message = (byte[]) properties.get(STRINGS[54]);

                                    String destHost = (String) properties.get(STRINGS[62]);

                                    if (destHost != null && destHost.length() > 0) {
                                        message = MARBENi(message, destHost);
                                    }
                                }
                            } catch (Exception ex) {
                                if (LOG.isLoggable(Level.FINEST)) {
                                    LOG.log(Level.FINEST, STRINGS[55] + ex.getMessage() + STRINGS[47]);
                                }
                                byte[] errorAnswer = setResultCodeByName(data, STRINGS[18]);
                                errorAnswer = getEngine().getDecoder().setECmdFlg(errorAnswer);
                                String originHost = getEngine().getDecoder().getOriginHost(data);
                                to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, errorAnswer);
                                return DiameterStatus.ok.toString();
                            }
                        }

                        // The same encryption as encryptForwarded, done inline; here the error
                        // answer goes to the request's Origin-Host rather than to the sender.
                        if (((DiameterStackImpl) getDiameterStack()).isCryptAvps()) {
                            MARBENxf diameterMessage = (MARBENxf) getEngine().getDecoder().getPrivateAVP(message);

                            if (diameterMessage != null) {
                                try {
                                    diameterMessage = ((DiameterStackImpl) getDiameterStack()).getMessageCrypter().encodeMessage(diameterMessage);
                                    message = getEngine().getDecoder().removePrivateAVP(message);
                                    message = getEngine().getEncoder().encodeGroupedAVP(diameterMessage,
                                            new PacketBuffer(message));
                                } catch (EncryptionException ex) {
                                    if (LOG.isLoggable(Level.FINEST)) {
                                        LOG.log(Level.FINEST, STRINGS[50]);
                                    }

                                    byte[] errorAnswer = setResultCodeByName(data, STRINGS[18]);
                                    errorAnswer = getEngine().getDecoder().setECmdFlg(errorAnswer);
                                    String originHost = getEngine().getDecoder().getOriginHost(data);
                                    to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                                    ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, errorAnswer);
                                    return DiameterStatus.ok.toString();
                                }

                                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                            } else {
                                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                            }
                        } else {
                            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                        }

                        return DiameterStatus.ok.toString();
                    }

                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[57] + peerFQDN);
                    }

                    // The named peer exists but cannot be used: status only, with no error answer
                    // sent.
                    lastStatus = DiameterStatus.rtNoRouteFound;
                    return lastStatus.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[13] + peerFQDN);
                }

                lastStatus = DiameterStatus.rtNoRouteFound;
                return lastStatus.toString();

            }

            // No peer given, use Dest-Host then Dest-Realm
            String destHost = getEngine().getDecoder().getDestHost(data);
            // Peer lookup follows the four-argument send: Destination-Host first, then relay
            // routes, then any route for the realm.
            if (destHost != null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[17] + destHost);
                }
                to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(destHost);
            }

            if (to == null) { // Look up peers by destination realm and application
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[26] + destHost);
                }
                String destRealm = getEngine().getDecoder().getDestRealm(data);
                List peerFQDNsAndAppId = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().getRelayRoutes(destRealm, applicationId);

                if (!peerFQDNsAndAppId.isEmpty()) {
                    DiameterRoute route = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().chooseRoute(peerFQDNsAndAppId, null, applicationId, sessionId);
                    if (route != null) {
                        to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                    }

                }
                if (to == null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[31] + applicationId + STRINGS[22] + destRealm);
                    }
                }
            }

            if (to == null) { // No peer found
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[33]);
                }
                String destRealm = getEngine().getDecoder().getDestRealm(data);
                List peerFQDNsAndAppId = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().getRoutes(destRealm, -1L);

                if (!peerFQDNsAndAppId.isEmpty()) {
                    DiameterRoute route = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().chooseRoute(peerFQDNsAndAppId, null, applicationId, sessionId);
                    if (route != null) {
                        to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                    }

                }
                if (to == null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[28] + destRealm);
                    }
                }
            }

            if (to != null) {
                if (isInRouteRecord(data, to.getFQDN())) {
                    DiameterRoute route = findAlternateRoute(data, to.getFQDN());

                    if (route != null) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                        }
                        to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(route.getRemotePeerFQDN());
                    } else {
                        to = null;
                    }
                }

                // The same send conditions as above, followed by the same decoration, optional
                // rewrite and encryption steps.
                if (to != null
                        && (!isRelayAgent || isRelayed
                        || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {
                    message = addHopTrackingAVP(null, data, from);
                    message = addPeerToTracking(message, to.getFQDN());

                    if (this.stack.isRelayRealmRewrite()) {
                        int newRoute = getEngine().getDecoder().getRouteIndex(data);
                        if (newRoute > -1) {
                            message = addRouteIndexToTracking(message, newRoute);
                        }
                    }
                    message = addRouteRecord(null, message, from);

                    if (checkFlag) {
                        message = addCheckFlagToTracking(message, checkFlag);
                    }

                    message = to.withHopByHopAndEndToEndIds(message, to.getNextHopByHopId(), getEngine().getDecoder().getEndToEndIdAsLong(message));
                    rememberForwarded(message, hopByHopId, from, data);

                    // Same rewrite and failure handling as for a named peer.
                    if (((DiameterStackImpl) getDiameterStack()).isRelayRewrite()) {
                        try {
                            if (peerOrigin != null) {
                                message = MARBENc(message, peerOrigin);
                            }
                            HashMap properties = MARBENf(message, peerOrigin);
                            if (properties != null) {
                                message = (byte[]) properties.get(STRINGS[54]);
                                String dH = (String) properties.get(STRINGS[62]);
                                if (dH != null && dH.length() > 0) {
                                    message = MARBENi(message, dH);
                                }
                            }
                        } catch (Exception ex) {
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.log(Level.FINEST, STRINGS[55] + ex.getMessage() + STRINGS[47]);
                            }
                            byte[] errorAnswer = setResultCodeByName(data, STRINGS[18]);
                            errorAnswer = getEngine().getDecoder().setECmdFlg(errorAnswer);
                            String originHost = getEngine().getDecoder().getOriginHost(data);
                            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, errorAnswer);
                            return DiameterStatus.ok.toString();
                        }
                    }

                    // Same inline encryption as for a named peer.
                    if (((DiameterStackImpl) getDiameterStack()).isCryptAvps()) {
                        MARBENxf diameterMessage = (MARBENxf) getEngine().getDecoder().getPrivateAVP(message);

                        if (diameterMessage != null) {
                            try {
                                diameterMessage = ((DiameterStackImpl) getDiameterStack()).getMessageCrypter().encodeMessage(diameterMessage);
                                message = getEngine().getDecoder().removePrivateAVP(message);
                                message = getEngine().getEncoder().encodeGroupedAVP(diameterMessage,
                                        new PacketBuffer(message));
                            } catch (EncryptionException ex) {

                                if (LOG.isLoggable(Level.FINEST)) {
                                    LOG.log(Level.FINEST, STRINGS[50]);
                                }

                                byte[] errorAnswer = setResultCodeByName(data, STRINGS[18]);
                                errorAnswer = getEngine().getDecoder().setECmdFlg(errorAnswer);
                                String originHost = getEngine().getDecoder().getOriginHost(data);
                                to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, errorAnswer);
                                return DiameterStatus.ok.toString();
                            }

                            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                        } else {
                            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                        }
                    } else {
                        ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);
                    }

                    return DiameterStatus.ok.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[52]);
                }

                // Unlike the four-argument send, the result is the fixed one at index 18 rather
                // than the configured no-route result, and the answer goes to the Origin-Host even
                // when a sender is known.
                message = setResultCodeByName(data, STRINGS[18]);
                message = getEngine().getDecoder().setECmdFlg(message);
                String originHost = getEngine().getDecoder().getOriginHost(data);
                to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
                ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);

                return DiameterStatus.ok.toString();

            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[21]);
            }

            message = setResultCodeByName(data, STRINGS[18]);
            message = getEngine().getDecoder().setECmdFlg(message);
            String originHost = getEngine().getDecoder().getOriginHost(data);
            to = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getPeerTable().findByName(originHost);
            ((DiameterStackImpl) getDiameterStack()).getRouter().sendToPeer(to, message);

            return DiameterStatus.ok.toString();

        } catch (DiameterInvalidMessageException ex) {

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[29], ex, ex.getMessage()});
            }

            // null marks a message rejected by validation, as distinct from the status strings
            // returned elsewhere.
            return null;

        }

    }

    // Overwrites the Hop-by-Hop (offset 12) and End-to-End (offset 16) identifiers of the header
    public byte[] setHeaderIds(byte[] message, long hopByHopId, long endToEndId) {
        // Each id is written as 4 bytes, so the message must hold at least the 20-byte Diameter
        // header.
        PacketBuffer buffer = new PacketBuffer();

        buffer.appendBytes(message);

        buffer.writeAt(12,
                new PacketBuffer(hopByHopId, 4));
        buffer.writeAt(16,
                new PacketBuffer(endToEndId, 4));

        return buffer.toByteArray();
    }

    /**
     * Adds the next peer's name to the state value: after a new marker when the marker is absent,
     * or else after the field that starts with the second marker. Any exception is logged at FINE,
     * and originMessage is returned as it stood at that point.
     */
    private byte[] addPeerToTracking(byte[] originMessage, String peerFQDN) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[36] + DiameterDecoderImpl.toHex(originMessage) + "" + peerFQDN + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[35]);
        }
        try {

            DiameterDecoderImpl diameterMessage = getEngine().getDecoder();

            MARBENxf trackingAVP = (MARBENxf) diameterMessage.getPrivateAVP(originMessage);
            if (trackingAVP != null) {
                ArrayList list = trackingAVP.findAllByCode(avpCode);

                if (list != null && list.size() > 0) {

                    MARBENag conv_id_AVP =
                            (MARBENag) list.get(0);

                    if (conv_id_AVP != null) {

                        String rr = conv_id_AVP.getStringValue();
                        String rrUpdated = "";
                        // First hop through this code: the marker and the peer name are simply
                        // appended.
                        if (rr.indexOf(STRINGS[37]) == -1) {
                            rrUpdated = rr + STRINGS[37] + peerFQDN;
                        } else {
                            String[] parts = rr.split("");
                            for (int i = 0;
                                    i < parts.length;
                                    i++) {
                                if (i > 0) {
                                    rrUpdated += "";
                                }
                                rrUpdated += parts[i];
                                if (parts[i].startsWith(STRINGS[39])) {
                                    rrUpdated += "" + peerFQDN;
                                }
                            }
                        }

                        // The updated AVP goes back into the group, and the old group is removed
                        // from the bytes before the new one is encoded.
                        trackingAVP.remove(conv_id_AVP);

                        conv_id_AVP.setStringValue(rrUpdated);

                        trackingAVP.add(conv_id_AVP);

                        originMessage =
                                diameterMessage.removePrivateAVP(originMessage);

                        originMessage = getEngine().getEncoder().encodeGroupedAVP(trackingAVP,
                                new PacketBuffer(originMessage));

                    }
                }

            }

        } catch (Exception ex) {

            if (LOG.isLoggable(Level.FINE)) {
                LOG.log(Level.FINE, STRINGS[38], ex);
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[35]);
        }

        return originMessage;

    }

    // Returns true when the given peer already appears in the message's Route-Record AVPs
    boolean isInRouteRecord(byte[] message, String peerFQDN) {

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[97]);
        }

        boolean b = false;

        List routeRecordAVPs = getEngine().getDecoder().
                getRouteRecordAVPs(message);
        if (routeRecordAVPs != null) {
            for (int
                    i = 0; i < routeRecordAVPs.size();
                    i++) {
                DiameterOctetStringAVP peerNameAVP = (DiameterOctetStringAVP) routeRecordAVPs.get(i);
                // The comparison ignores case, and the loop stops at the first match.
                b = peerNameAVP.getStringValue().equalsIgnoreCase(peerFQDN);

                if (b) {
                    break;
                }
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[96] + b);
        }
        return b;
    }

    /**
     * Finds a route for the message's application and Destination-Realm that avoids except and the
     * peers recorded in its tracking group. If that fails it tries the realm's routes under
     * application -1, and returns null when neither gives a route.
     */
    public DiameterRoute findAlternateRoute(byte[] message, String except) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[69]);

        }

        DiameterDecoderImpl dm = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getDecoder();

        int appId = dm.getAppId(message);
        String destRealm = dm.getDestRealm(message);
        String sessionId = dm.getSessionId(message);

        ArrayList list = ((DiameterStackImpl) getDiameterStack()).getRouter().getRouteTable().findRoutes(appId, destRealm);

        Vector v = null;
        MARBENxf m = (MARBENxf) dm.getPrivateAVP(message);
        if (m != null) {
            // Peers recorded in the tracking group for this application are excluded from the
            // choice.
            v = dm.getRecordedPeers(m, appId);
        }
        if (except != null) {
            if (v == null) {
                v = new Vector();
            }
            v.add(except);
        }

        DiameterRoute result = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().chooseRoute(list, v, appId, sessionId);

        if (result == null) {
            // Fallback to the realm's routes under application -1, still with the same exclusions.
            ArrayList newList = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().findRoutes(-1, destRealm);
            result = ((DiameterStackImpl) getDiameterStack()).getRouter().getPeerManager().getRouteTable().chooseRoute(newList, v, appId, sessionId);

            if (result == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, STRINGS[10], STRINGS[69]);

                }

                return null;

            }
        }

        return result;

    }

    /**
     * Rewrites the second field of the state value so that it ends with `from` (peerOrigin),
     * keeping the other fields in order. The group is then re-encoded in the message; without a
     * tracking AVP or state AVP the bytes come back as given.
     */
    private byte[] MARBENc(byte[] message, String from) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[11] + DiameterDecoderImpl.toHex(message) + "" + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[9]);
        }

        DiameterDecoderImpl diameterMessage = getEngine().getDecoder();

        MARBENxf trackingAVP =
                (MARBENxf) diameterMessage.getPrivateAVP(message);
        if (trackingAVP != null) {
            String strValue = "";
            ArrayList list = trackingAVP.findAllByCode(avpCode);
            if (list != null && list.size() > 0) {
                MARBENag hopByHopId_AVP = (MARBENag) list.get(0);
                String[] arrStrValue = hopByHopId_AVP.getStringValue().split("");

                if (arrStrValue != null && arrStrValue.length >= 2) {
                    for (int
                            i = 0; i < arrStrValue.length; i++) {

                        if (i > 0) {
                            strValue += "";
                        }

                        // Only the second field is changed; its part before the marker is kept
                        // when a marker is present.
                        if (i == 1) {
                            if (arrStrValue[i].indexOf("") == -1) {
                                strValue += arrStrValue[i] + "" + from;
                            } else {
                                strValue += arrStrValue[i].substring(0, arrStrValue[i].indexOf("")) + "" + from;
                            }
                        } else {
                            strValue += arrStrValue[i];
                        }

                    }
                }
                trackingAVP.remove(hopByHopId_AVP);
                hopByHopId_AVP.setStringValue(strValue);
                trackingAVP.add(hopByHopId_AVP);

                message = diameterMessage.removePrivateAVP(message);
                message = getEngine().getEncoder().encodeGroupedAVP(trackingAVP,
                        new PacketBuffer(message));
            }

        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[9]);
        }

        return message;
    }

    /**
     * Records forcedCheck, written as the text true or false, in the state value: appended after a
     * marker when the marker is absent, or else written after the field that starts with the other
     * marker. The send paths call this only with true.
     */
    private byte[] addCheckFlagToTracking(byte[] message, boolean forcedCheck) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[67] + DiameterDecoderImpl.toHex(message) + "" + forcedCheck + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[66]);
        }

        DiameterDecoderImpl diameterMessage = getEngine().getDecoder();

        MARBENxf trackingAVP =
                (MARBENxf) diameterMessage.getPrivateAVP(message);
        if (trackingAVP != null) {
            String strValue = "";
            ArrayList list = trackingAVP.findAllByCode(avpCode);
            if (list != null && list.size() > 0) {
                MARBENag hopByHopId_AVP = (MARBENag) list.get(0);
                String strValueTemp = hopByHopId_AVP.getStringValue();
                // First time for this value: marker and flag are appended at the end.
                if (strValueTemp.indexOf(STRINGS[68]) == -1) {
                    strValue = strValueTemp + STRINGS[68] + forcedCheck;
                } else {
                    String[] parts = strValueTemp.split("");
                    for (int
                            i = 0; i < parts.length; i++) {
                        if (i > 0) {
                            strValue += "";
                        }

                        strValue += parts[i];
                        if (parts[i].startsWith(STRINGS[65])) {
                            strValue += "" + forcedCheck;
                        }

                    }
                }

                trackingAVP.remove(hopByHopId_AVP);
                hopByHopId_AVP.setStringValue(strValue);
                trackingAVP.add(hopByHopId_AVP);

                byte[] stripped = diameterMessage.removePrivateAVP(message);
                message =
                        getEngine().getEncoder().encodeGroupedAVP(trackingAVP,
                        new PacketBuffer(stripped));
            }

        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[66]);
        }

        return message;
    }

    /**
     * Records the destination hosts collected by MARBENf in the state value, using the same marker
     * scheme as addCheckFlagToTracking but with its own pair of markers.
     */
    private byte[] MARBENi(byte[] message, String from) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[67] + DiameterDecoderImpl.toHex(message) + "" + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[76]);
        }

        DiameterDecoderImpl diameterMessage = getEngine().getDecoder();

        MARBENxf trackingAVP =
                (MARBENxf) diameterMessage.getPrivateAVP(message);
        if (trackingAVP != null) {
            String strValue = "";
            ArrayList list = trackingAVP.findAllByCode(avpCode);
            if (list != null && list.size() > 0) {
                MARBENag hopByHopId_AVP = (MARBENag) list.get(0);
                String strValueTemp = hopByHopId_AVP.getStringValue();
                // First time for this value: marker and hosts are appended at the end.
                if (strValueTemp.indexOf(STRINGS[78]) == -1) {
                    strValue = strValueTemp + STRINGS[78] + from;
                } else {
                    String[] parts = strValueTemp.split("");
                    for (int
                            i = 0; i < parts.length; i++) {
                        if (i > 0) {
                            strValue += "";
                        }

                        strValue += parts[i];
                        if (parts[i].startsWith(STRINGS[77])) {
                            strValue += "" + from;
                        }

                    }
                }

                trackingAVP.remove(hopByHopId_AVP);
                hopByHopId_AVP.setStringValue(strValue);
                trackingAVP.add(hopByHopId_AVP);

                byte[] stripped = diameterMessage.removePrivateAVP(message);
                message =
                        getEngine().getEncoder().encodeGroupedAVP(trackingAVP,
                        new PacketBuffer(stripped));
            }

        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[76]);
        }

        return message;
    }

    /**
     * Rewrites the request for relay rewrite: with a known origin it swaps the Origin-Host, and
     * the same text inside the Session-Id, for from; it then removes the first Route-Record and
     * extracts one more by index. Returns a map holding the message and, when any were found, the
     * destination hosts.
     */
    private HashMap<String, Object> MARBENf(byte[] message, String from) throws Exception {

        String destHost = null;
        HashMap<String, Object> hashtable = new HashMap<String, Object>();

        if (from != null) {
            String originHost = getEngine().getDecoder().getOriginHost(message);
            // The current Origin-Host and from must have the same length after trimming. For
            // example, hss1 against hss2 passes, while hss1 against hss10 throws, and the caller
            // then answers with an error.
            if (originHost.trim().length() != from.trim().length()) {
                throw new Exception(STRINGS[100]);
            }

            message = getEngine().getDecoder().
                    replaceOriginHost(message, from);

            message = getEngine().getDecoder().
                    replaceInSessionId(message, originHost, from);
        }

        // May also yield a destination host taken from the removed Route-Record.
        HashMap origin = getEngine().getDecoder().
                removeRouteRecord(message, 1, null);
        if (origin != null) {

            message = (byte[]) origin.get(STRINGS[54]);
            if (origin.get(STRINGS[62]) != null) {
                destHost = (String) origin.get(STRINGS[62]);
            }

        }

        // The index equals the number of Route-Records left: with three it is 3, and with none it
        // is 0.
        int index = 1 + (getEngine().getDecoder().
                getRouteRecordAVPs(message).size() - 1);

        HashMap knames = getEngine().getDecoder().
                extractRouteRecord(message, index, null);

        if (knames != null) {
            message = (byte[]) knames.get(STRINGS[54]);
            Object dh = knames.get(STRINGS[62]);

            // Hosts from both steps are joined into one value, and the removal's host, if any,
            // comes first.
            if (dh != null) {
                String savedDestHost = destHost;
                if (savedDestHost == null) {
                    savedDestHost = "";
                } else if (savedDestHost.length() > 0) {
                    savedDestHost += "";
                }
                savedDestHost += (String) knames.get(STRINGS[62]);

                destHost = savedDestHost;
            }
        }

        // The message is always in the map; the destination hosts are present only when they are
        // non-empty.
        hashtable.put(STRINGS[54], message);

        if ((destHost != null) && ((destHost.length() > 0))) {
            hashtable.put(STRINGS[62], destHost);
        }

        return hashtable;
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        // Only single-character input is changed, by XOR with 0x60; longer or empty input is
        // returned as an array of the same characters.
        if (cs.length == 1) {
            cs[0] ^= 0x60;
        }
        return cs;
    }

    // Decodes an obfuscated string constant
    private static String unmask(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
            // The key depends on the position modulo 5: index 7 gives 7 % 5 = 2 and key 47, and
            // index 10 gives key 86.
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 45;
                    break;
                case 2:
                    key = 47;
                    break;
                case 3:
                    key = 85;
                    break;
                default:
                    key = 96;
                    break;
            }
            cs[i] = (char) (cs[i] ^ key);
        }
        // Interning returns one shared String instance for equal texts.
        return new String(cs).intern();
    }
}
