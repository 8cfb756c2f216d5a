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
import fr.lanrenix.diameterimpl.core.MARBENcb;
import fr.lanrenix.diameterimpl.core.DiameterDictionaryImpl;
import fr.lanrenix.diameterimpl.core.MARBENkf;
import fr.lanrenix.diameterimpl.core.PacketBuffer;
import fr.lanrenix.diameterimpl.core.EncryptionException;
import fr.lanrenix.diameterimpl.core.MARBENqc;
import fr.lanrenix.diameterimpl.core.DiameterDecoderImpl;
import fr.lanrenix.diameterimpl.core.PeerManager;
import fr.lanrenix.diameterimpl.core.MARBENxf;
import fr.lanrenix.diameterimpl.core.MARBENyd;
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

public class MARBENb extends MARBENyd implements Serializable {
    private static final long serialVersionUID = 7833099747775818465L;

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

    private static final Logger LOG = MARBENcb.MARBENa(unmask(toChars("")));
    /* base protocol AVPs whose names are blank here, by their RFC 6733 codes (DiameterDecoderImpl's, as MARBENwe's base-AVP accessors) */
    private static final int REDIRECT_HOST_CODE = 292;
    private static final int REDIRECT_HOST_USAGE_CODE = 261;
    private static final int REDIRECT_MAX_CACHE_TIME_CODE = 262;
    private static final int DIAMETER_LOOP_DETECTED = 3005;
    private static final int DIAMETER_REDIRECT_INDICATION = 3006;
    private Hashtable savedMessages = new Hashtable();
    private ConcurrentHashMap<String, String> pendingSessions = new ConcurrentHashMap<String, String>();
    private DiameterStatus lastStatus;
    private int avpCode = MARBENa().MARBENZ().findAVPCode(0L, STRINGS[3]);
    private MARBENqc stack;
    private DiameterRoute.LocalAction agentMode = null;
    /** Requests forwarded by this agent, by outgoing Hop-by-Hop and End-to-End ids. */
    private ConcurrentHashMap<String, ForwardedRequest> forwardedRequests = new ConcurrentHashMap<String, ForwardedRequest>();
    private volatile long lastPurge = 0L;

    /**
     * Where the answer of a forwarded request goes back: the peer the request came from and the
     * Hop-by-Hop id it had there.
     */
    private static final class ForwardedRequest implements Serializable {
        private static final long serialVersionUID = 1L;
        final long hopByHopId;
        final String from;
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
        this.agentMode = mode;
    }

    // true when the requests are forwarded (relay or proxy), false for a redirect agent
    boolean isForwardingAgent() {
        if (agentMode != null) {
            return agentMode != DiameterRoute.LocalAction.REDIRECT;
        }
        return getApplicationName().equalsIgnoreCase(STRINGS[45]);
    }

    // hands a message to the agent listener of the application (a proxy agent prefers the proxy listener)
    private void deliverToListener(byte[] message) {
        DiameterListener agentListener = getDiameterListener();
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
        if (agentListener instanceof DiameterProxyAgentListener
                && (agentMode == DiameterRoute.LocalAction.PROXY || !(agentListener instanceof DiameterRelayAgentListener))) {
            return ((DiameterProxyAgentListener) agentListener).isTrafficEnabled(sessionId, originHost, originRealm, message);
        }
        if (agentListener instanceof DiameterRelayAgentListener) {
            return ((DiameterRelayAgentListener) agentListener).isTrafficEnabled(sessionId, originHost, originRealm, message);
        }
        return false;
    }

    // remembers where the answer of a forwarded request goes back
    private void rememberForwarded(byte[] forwarded, long hopByHopId, String from, byte[] request) {
        if (from == null) {
            from = MARBENa().MARBENl().getOriginHost(request);
        }
        // requests left unanswered for twice the pending timeout are forgotten (looked at once a second)
        long now = System.currentTimeMillis();
        if (now - lastPurge > 1000L) {
            lastPurge = now;
            long oldest = now - 2 * Math.max(((MARBENqc) getDiameterStack()).MARBENbb(), 1000L);
            forwardedRequests.values().removeIf(entry -> entry.time < oldest);
        }
        if (forwarded != null && from != null) {
            forwardedRequests.put(MARBENa().MARBENl().getHopByHopId(forwarded) + "/"
                    + MARBENa().MARBENl().getEndToEndId(forwarded), new ForwardedRequest(hopByHopId, from));
        }
    }

    /*
     * Encrypts the AVPs of the hop tracking AVP of a forwarded request when the stack enables it.
     * Returns null when they cannot be encrypted: an error answer then goes back to the sender.
     */
    private byte[] encryptForwarded(byte[] message, byte[] request, String from) {
        if (!((MARBENqc) getDiameterStack()).MARBENf()) {
            return message;
        }
        MARBENxf tracking = (MARBENxf) MARBENa().MARBENl().getPrivateAVP(message);
        if (tracking == null) {
            return message;
        }
        try {
            tracking = ((MARBENqc) getDiameterStack()).MARBENab().encodeMessage(tracking);
            byte[] stripped = MARBENa().MARBENl().removePrivateAVP(message);
            return MARBENa().MARBENib().encodeGroupedAVP(tracking, new PacketBuffer(stripped));
        } catch (EncryptionException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[50]);
            }
            byte[] errorAnswer = MARBENe(request, STRINGS[18]);
            errorAnswer = MARBENa().MARBENl().setECmdFlg(errorAnswer);
            String sender = from != null ? from : MARBENa().MARBENl().getOriginHost(request);
            MARBENkf to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(sender);
            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, errorAnswer);
            return null;
        }
    }

    // sends an answer back to the peer its request came from; false when the request is unknown here
    private boolean answerForwarded(byte[] answer) {
        ForwardedRequest forwarded = forwardedRequests.remove(MARBENa().MARBENl().getHopByHopId(answer) + "/"
                + MARBENa().MARBENl().getEndToEndId(answer));
        if (forwarded == null) {
            return false;
        }
        MARBENkf to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(forwarded.from);
        if (to == null) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[13] + forwarded.from);
            }
            return true;
        }
        if (this.stack.MARBENqb()) {
            answer = MARBENa(answer, to.getPeerRealm());
        }
        byte[] message = to.withHopByHopAndEndToEndIds(answer, forwarded.hopByHopId, MARBENa().MARBENl().getEndToEndIdAsLong(answer));
        message = MARBENa().MARBENl().removePrivateAVP(message);
        ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
        return true;
    }

    public MARBENb(MARBENqc stack, Properties properties, String applicationName, DiameterDictionaryImpl mainService, String realmName) throws DiameterException {
        super(stack, properties, applicationName, mainService, realmName);
        this.stack = stack;
    }

    public MARBENb(MARBENqc stack, Properties properties, String applicationName, String realmName) throws DiameterException {
        this(stack, properties, applicationName, null, realmName);

        savedMessages = new Hashtable();
        pendingSessions = new ConcurrentHashMap<String, String>();
        avpCode = MARBENa().MARBENZ().findAVPCode(0L, STRINGS[3]);
        this.stack = stack;
    }

    @Override
    public void MARBENa(byte[] message) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[44] + new String(message) + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[42]);
        }

        if (isForwardingAgent()) {
            if (MARBENa().MARBENl().isRequestBit(message)) {
                if (MARBENa_3(message)) {
                    if (((MARBENqc) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                        deliverToListener(message);
                    } else {
                        sendMessage((String) null, message);
                    }
                    return;
                }
                LOG.log(Level.FINEST, STRINGS[41]);
                byte[] tempMessage = MARBENe(message, STRINGS[43]);
                byte[] answer = MARBENa().MARBENl().setECmdFlg(tempMessage);
                String originHost = MARBENa().MARBENl().getOriginHost(message);
                MARBENkf routingPeer = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(routingPeer, answer);
            } else if (MARBENa().MARBENl().hasPrivateAVP(message)) {
                if (((MARBENqc) getDiameterStack()).LANRENIXCb().hasAgentListener() && ((MARBENqc) getDiameterStack()).MARBENB()) {
                    deliverToListener(message);
                } else {
                    sendMessage((String) null, message);
                }
            } else {
                sendMessage((String) null, message);
            }
        } else if ((MARBENa().MARBENl().isRequestBit(message))) {
            String originHost = MARBENa().MARBENl().getOriginHost(message);
            String destHost = MARBENa().MARBENl().getDestHost(message);

            MARBENa dimRealmRouteTable = null;

            if (destHost != null) {
                dimRealmRouteTable = ((MARBENqc) getDiameterStack()).MARBENa(destHost);
            }

            if (dimRealmRouteTable == null) {
                dimRealmRouteTable = ((MARBENqc) getDiameterStack()).MARBENa(MARBENa().MARBENl().getAppId(message), MARBENa().MARBENl().getDestRealm(message));
            }

            byte[] newMessage = message;
            if (dimRealmRouteTable != null) {
                ArrayList peerNamesArrayList = dimRealmRouteTable.MARBENg();
                for (int i = 0;
                        i < peerNamesArrayList.size();
                        i++) {
                    newMessage = MARBENd(newMessage, (String) peerNamesArrayList.get(i));
                }

                newMessage = MARBENe(newMessage, STRINGS[40]);
                newMessage = MARBENa(newMessage, dimRealmRouteTable.MARBENd());

                if (dimRealmRouteTable.MARBENd() != 0) {
                    newMessage = MARBENa(newMessage, dimRealmRouteTable.MARBENf());
                }

                newMessage = MARBENa().MARBENl().setECmdFlg(newMessage);
            } else { // No route table, send an error
                newMessage = MARBENe(message, ((MARBENqc) getDiameterStack()).MARBENJ());
                newMessage = MARBENa().MARBENl().setECmdFlg(newMessage);
            }

            if (newMessage != null) {
                MARBENkf answerPeer = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(answerPeer, newMessage);
            }
        }
    }

    public void MARBENg(byte[] message, String from) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[44] + new String(message) + STRINGS[99] + from);
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[42]);
        }

        if (isForwardingAgent()) {
            if (MARBENa().MARBENl().isRequestBit(message)) {
                if (MARBENa_3(message)) {
                    long hopByHopId = MARBENa().MARBENl().getHopByHopIdAsLong(message);
                    long endToEndId = MARBENa().MARBENl().getEndToEndId(message);

                    // Remember the sender so the answer can be routed back to it
                    pendingSessions.put(hopByHopId + "" + endToEndId, from);

                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[98] + from + STRINGS[23] + hopByHopId + STRINGS[24] + endToEndId);
                    }
                    if (((MARBENqc) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                        deliverToListener(message);
                    } else {
                        sendMessage((String) null, message);
                    }
                    return;
                }
                LOG.log(Level.FINEST, STRINGS[41]);
                byte[] tempMessage = MARBENe(message, DIAMETER_LOOP_DETECTED);
                byte[] answer = MARBENa().MARBENl().setECmdFlg(tempMessage);
                MARBENkf routingPeer = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(from);
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(routingPeer, answer);
            } else if (MARBENa().MARBENl().hasPrivateAVP(message)) {
                if (((MARBENqc) getDiameterStack()).LANRENIXCb().hasAgentListener() && ((MARBENqc) getDiameterStack()).MARBENB()) {
                    deliverToListener(message);
                } else {
                    sendMessage((String) null, message);
                }
            } else {
                sendMessage((String) null, message);
            }
        } else if (MARBENa().MARBENl().isRequestBit(message)) {
            String destHost = MARBENa().MARBENl().getDestHost(message);

            MARBENa dimRealmRouteTable = null;

            if (destHost != null) {
                dimRealmRouteTable = ((MARBENqc) getDiameterStack()).MARBENa(destHost);
            }

            if (dimRealmRouteTable == null) {
                dimRealmRouteTable = ((MARBENqc) getDiameterStack()).MARBENa(MARBENa().MARBENl().getAppId(message), MARBENa().MARBENl().getDestRealm(message));
            }

            byte[] newMessage = message;
            if (dimRealmRouteTable != null) {
                ArrayList peerNamesArrayList = dimRealmRouteTable.MARBENg();
                for (int i = 0;
                        i < peerNamesArrayList.size();
                        i++) {
                    newMessage = MARBENd(newMessage, (String) peerNamesArrayList.get(i));
                }

                newMessage = MARBENe(newMessage, DIAMETER_REDIRECT_INDICATION);
                newMessage = MARBENa(newMessage, dimRealmRouteTable.MARBENd());

                if (dimRealmRouteTable.MARBENd() != 0) {
                    newMessage = MARBENa(newMessage, dimRealmRouteTable.MARBENf());
                }

                newMessage = MARBENa().MARBENl().setECmdFlg(newMessage);
            } else { // No route table, send an error
                newMessage = MARBENe(message, ((MARBENqc) getDiameterStack()).MARBENJ());
                newMessage = MARBENa().MARBENl().setECmdFlg(newMessage);
            }

            if (newMessage != null) {
                MARBENkf answerPeer = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(from);
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(answerPeer, newMessage);
            }
        }
    }

    // Returns false when the local host already appears in the message's peer names
    boolean MARBENa_3(byte[] message) {
        boolean result = true;

        List peerNamesAVPs = MARBENa().MARBENl().getRouteRecordAVPs(message);
        if (peerNamesAVPs != null) {
            for (int i = 0;
                    i < peerNamesAVPs.size();
                    i++) {
                DiameterOctetStringAVP peerNameAVP = (DiameterOctetStringAVP) peerNamesAVPs.get(i);
                if (peerNameAVP.getStringValue().equalsIgnoreCase(getDiameterStack().getLocalFQDN())) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    byte[] MARBENb(String host, byte[] message, String from) {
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
            if (routeRecord == null) {
                return message;
            }
            LOG.log(Level.FINEST, STRINGS[72], routeRecord.toString());
            return MARBENa().MARBENl().appendAVP(routeRecord, new PacketBuffer(message)).toByteArray();
        } catch (DiameterInvalidMessageException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[74], ex, ex.getMessage()});
            }
            return null;
        }
    }

    void MARBENa(long hopByHopId, byte[] message) {
        savedMessages.put(new Long(hopByHopId), message);
    }

    String MARBENb(byte[] answerMessage) {
        String result = null;

        Long key = new Long(MARBENa().MARBENl().getHopByHopIdAsLong(answerMessage));
        if (!savedMessages.containsKey(key)) {
            return null;
        }

        byte[] originMessage = (byte[]) savedMessages.remove(new Long(MARBENa().MARBENl().getHopByHopIdAsLong(answerMessage)));

        result = MARBENa().MARBENl().getRouteRecord(originMessage);
        if (result == null) {
            result = MARBENa().MARBENl().getOriginHost(originMessage);
        }

        return result;
    }

    long MARBENc(byte[] answerMessage) {
        long result = -1;

        byte[] originMessage = (byte[]) savedMessages.get(new Long(MARBENa().MARBENl().getHopByHopIdAsLong(answerMessage)));

        result = MARBENa().MARBENl().getHopByHopIdAsLong(originMessage);

        return result;
    }

    byte[] MARBENd(byte[] message, String configuredPeerFQDN) {
        MARBENag proxyInfoAVP = (MARBENag) getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[63], STRINGS[1], configuredPeerFQDN);
        if (proxyInfoAVP == null && configuredPeerFQDN != null) { // blank name: the Redirect-Host by its RFC 6733 code
            proxyInfoAVP = new MARBENag(STRINGS[63], STRINGS[1], configuredPeerFQDN);
            proxyInfoAVP.setCode(REDIRECT_HOST_CODE);
            proxyInfoAVP.setMBit(true);
        }
        if (proxyInfoAVP == null) {
            return message;
        }

        try {
            return MARBENa().MARBENl().appendAVP(proxyInfoAVP,
                    new PacketBuffer(message)).toByteArray();
        } catch (DiameterInvalidMessageException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[64], ex, ex.getMessage()});
            }
            return null;
        }
    }

    byte[] MARBENe(byte[] originMessage, String resultName) {
        // a result the dictionary cannot name has no value: the answer goes without it
        int resultCode = MARBENa().MARBENZ().findReturnCode(STRINGS[1], resultName);
        if (resultCode == -1) {
            return originMessage;
        }
        return MARBENe(originMessage, resultCode);
    }

    byte[] MARBENe(byte[] originMessage, int resultCode) {
        MARBENbg responseCodeAVP;

        try {
            responseCodeAVP = new MARBENbg(STRINGS[95], STRINGS[1],

                    resultCode);
            if (MARBENa().MARBENZ().findAVPCode(0L, STRINGS[95]) == -1) { // blank name: the Result-Code by its RFC 6733 code
                responseCodeAVP.setCode(DiameterDecoderImpl.RESULT_CODE);
                responseCodeAVP.setMBit(true);
            }

            return MARBENa().MARBENl().setUnsigned32AVP(responseCodeAVP,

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

    private byte[] MARBENa(String originHost, byte[] message, String from) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[2] + originHost + STRINGS[5] + new String(message) + "" + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[8]);
        }

        String localFQDN = MARBENa().MARBENo().getDiameterStack().getLocalFQDN();
        long hopByHopId = MARBENa().MARBENl().getHopByHopIdAsLong(message);

        if (originHost == null) {
            originHost = localFQDN;
        }

        MARBENxf routeRecordGroupedAVP = (MARBENxf) MARBENa().MARBENo().getDiameterStack().getDiameterMessageFactory().createGroupedAVP(STRINGS[6], STRINGS[1]);
        MARBENag hostAVP = (MARBENag) MARBENa().MARBENo().getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[0], STRINGS[1], originHost);
        MARBENag stateAVP = (MARBENag) MARBENa().MARBENo().getDiameterStack().getDiameterMessageFactory().createOctetStringAVP(STRINGS[3], STRINGS[1], "" + hopByHopId + "" + from);
        if (routeRecordGroupedAVP == null || hostAVP == null || stateAVP == null) {
            // the dictionary does not know the AVPs: the answer is routed back by the forwarded requests table
            return message;
        }

        routeRecordGroupedAVP.add(hostAVP);
        routeRecordGroupedAVP.add(stateAVP);

        LOG.log(Level.FINEST, STRINGS[4], routeRecordGroupedAVP.toString());

        return MARBENa().MARBENib().encodeGroupedAVP(routeRecordGroupedAVP, new PacketBuffer(message));
    }

    private byte[] MARBENb(byte[] origMessage, int routeChoice) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[91] + DiameterDecoderImpl.toHex(origMessage) + "" + routeChoice + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[93]);
        }

        byte[] result = origMessage;

        DiameterDecoderImpl diameterMessage = MARBENa().MARBENl();
        MARBENxf routeA_AVP = (MARBENxf) diameterMessage.getPrivateAVP(origMessage);

        if (routeA_AVP != null) {
            ArrayList avps = routeA_AVP.findAllByCode(avpCode);
            if (avps != null && !avps.isEmpty()) {
                boolean isUpdated = false;
                MARBENag hopByHopId_AVP = (MARBENag) avps.get(0);
                String strValue = hopByHopId_AVP.getStringValue();
                if (strValue.indexOf(STRINGS[92]) == -1) {
                    strValue += STRINGS[92] + routeChoice;
                    isUpdated = true;
                }
                if (isUpdated) {
                    routeA_AVP.remove(hopByHopId_AVP);
                    hopByHopId_AVP.setStringValue(strValue);
                    routeA_AVP.add(hopByHopId_AVP);
                    result = diameterMessage.removePrivateAVP(origMessage);
                    result = MARBENa().MARBENib().encodeGroupedAVP(routeA_AVP,
                            new PacketBuffer(result));
                }
            }
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[93]);
        }

        return result;
    }

    byte[] MARBENa(byte[] origMessage, int errorCode) {
        Integer32Avp answerError;

        try {

            if (MARBENa().MARBENZ().findAVPCode(0L, STRINGS[84]) == -1) { // blank name: the Redirect-Host-Usage by its RFC 6733 code, the usage is its value
                answerError = new Integer32Avp(STRINGS[84], STRINGS[1], errorCode);
                answerError.setCode(REDIRECT_HOST_USAGE_CODE);
                answerError.setMBit(true);
                return MARBENa().MARBENl().setInteger32AVP(answerError, new PacketBuffer(origMessage)).toByteArray();
            }
            answerError =
                    (Integer32Avp) MARBENa().MARBENZ().createAVP(STRINGS[84],
                    STRINGS[1], STRINGS[85]);

            String errValue = null;

            switch (errorCode) {

                case 0: {
                    errValue = STRINGS[83];
                    break;
                }

                case 1: {
                    errValue = STRINGS[86];
                    break;
                }

                case 2: {
                    errValue = STRINGS[81];
                    break;
                }

                case 3: {
                    errValue = STRINGS[82];
                    break;
                }

                case 4: {
                    errValue = STRINGS[88];
                    break;
                }

                case 5: {
                    errValue = STRINGS[90];
                    break;
                }

                case 6: {
                    errValue = STRINGS[89];
                    break;
                }

            }

            answerError.setValue(MARBENa().MARBENZ().findEnumCode(STRINGS[1], STRINGS[84], errValue));

            return MARBENa().MARBENl().setInteger32AVP(answerError,
                    new PacketBuffer(origMessage)).toByteArray();

        } catch (DiameterException | RuntimeException ex) {

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[87],
                        new Object[]{STRINGS[29], ex.getMessage()});
            }

            return origMessage;
        }

    }

    byte[] MARBENa(byte[] origMessage, String destRealm) {
        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[79] + DiameterDecoderImpl.toHex(origMessage) + "" + destRealm + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[80]);
        }
        byte[] result = origMessage;
        if (destRealm == null) {
            destRealm = MARBENa().MARBENl().getDestRealm(result);
        }
        long appId = MARBENa().MARBENl().getAppId(result);
        int cmdCode = MARBENa().MARBENl().getCmdCode(result);
        int firstRoute = MARBENa().MARBENl().getRouteIndex(result);

        // Search the routing table with the realm, application and command of the message
        int routeChoice = ((MARBENqc) MARBENa().MARBENo().getDiameterStack()).MARBENa(destRealm, appId, cmdCode);

        if (routeChoice == -1) {
            return result;
        }

        if (firstRoute == -1) {
            return MARBENa().MARBENl().setRouteIndexIfAbsent(result, routeChoice);
        }

        boolean isSequential = ((MARBENqc) MARBENa().MARBENo().getDiameterStack()).LANRENIXKb();
        if (isSequential || routeChoice < firstRoute) {
            return MARBENa().MARBENl().replaceRouteIndex(result, routeChoice);
        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[80]);
        }

        return result;
    }

    byte[] MARBENa(byte[] origMessage, long sessionId) {
        MARBENbg sessionId_AVP;
        try {
            sessionId_AVP = new MARBENbg(STRINGS[71], STRINGS[1], sessionId);
            if (MARBENa().MARBENZ().findAVPCode(0L, STRINGS[71]) == -1) { // blank name: the Redirect-Max-Cache-Time by its RFC 6733 code
                sessionId_AVP.setCode(REDIRECT_MAX_CACHE_TIME_CODE);
                sessionId_AVP.setMBit(true);
            }

            return MARBENa().MARBENl().setUnsigned32AVP(sessionId_AVP, new PacketBuffer(origMessage)).toByteArray();

        } catch (DiameterException | RuntimeException ex) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[70], ex, ex.getMessage()});
            }
            return origMessage;
        }
    }

    @Override
    public String sendMessage(DiameterRoute route, byte[] data) {
        String result = DiameterStatus.ok.toString();

        if (route != null) {
            result = sendMessage(route.getRemotePeerFQDN(), data);
        } else {
            result = sendMessage((String) null, data);
        }

        return result;
    }

    @Override
    public String sendMessage(String peerFQDN, byte[] data) {
        byte[] message = null; // Final Message to send

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[30] + peerFQDN + STRINGS[5] + new String(data) + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[29]);
        }

        MARBENkf to = null;
        boolean isRequest = MARBENa().MARBENl().isRequestBit(data);
        if (!isRequest) {
            if (peerFQDN == null) {
                // Routing by reply
                if (answerForwarded(data)) {
                    return DiameterStatus.ok.toString();
                }
                MARBENxf routeRecord = null;
                if ((routeRecord = (MARBENxf) MARBENa().MARBENl().getPrivateAVP(data)) == null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.INFO, STRINGS[12]);
                    }
                    return DiameterStatus.ok.toString();
                }

                MARBENag rrValue = null;
                ArrayList list = routeRecord.findAllByCode(avpCode);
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
                String hopByHopIdStr = rrValueString.split("")[0];
                String peerFqdn = rrValueString.split("")[1];
                if (peerFqdn.indexOf("") != -1) {
                    peerFqdn = peerFqdn.substring(0, peerFqdn.indexOf(""));
                }

                if (hopByHopIdStr != null && peerFqdn != null) {
                    to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(peerFqdn);
                } else {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[34]);
                    }
                    return DiameterStatus.ok.toString();
                }
                if (to != null) {
                    if (this.stack.MARBENqb()) {
                        data = MARBENa(data, to.getPeerRealm());
                    }
                    // Set the Hop-by-Hop Identifier value
                    message = to.withHopByHopAndEndToEndIds(data, Long.parseLong(hopByHopIdStr), MARBENa().MARBENl().getEndToEndIdAsLong(data));

                    message = MARBENa().MARBENl().removePrivateAVP(message);
                    ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                }
                return DiameterStatus.ok.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
            }
            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(peerFQDN);
            if (to != null) {
                if (this.stack.MARBENqb()) {
                    data = MARBENa(data, to.getPeerRealm());
                }
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, data);
                return DiameterStatus.ok.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[13] + peerFQDN);
            }

            lastStatus = DiameterStatus.rtNoRouteFound;
            return lastStatus.toString();
        }

        if (stack.MARBENqb()) {
            data = MARBENa(data, null);
        }

        int applicationId = MARBENa().MARBENl().getAppId(data);

        String sessionId =
                MARBENa().MARBENl().getSessionId(data);
        long hopByHopId =
                MARBENa().MARBENl().getHopByHopId(data);
        long endToEndId =
                MARBENa().MARBENl().getEndToEndId(data);
        String from = pendingSessions.get(hopByHopId + "" + endToEndId);

        pendingSessions.remove(hopByHopId + "" + endToEndId);

        boolean isRelayed = false;

        boolean isRelayAgent = ((MARBENqc) getDiameterStack()).MARBENvb();
        if (isRelayAgent) {

            if (((MARBENqc) getDiameterStack()).LANRENIXCb().hasAgentListener()) {
                isRelayed = isTrafficEnabled(sessionId,
                        MARBENa().MARBENl().getOriginHost(data),
                        MARBENa().MARBENl().getOriginRealm(data),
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

            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(peerFQDN);

            if (to != null) {
                // The peer already handled this message: look for another route
                if (MARBENh(data, to.getFQDN())) {
                    DiameterRoute route = MARBENb(data, to.getFQDN());
                    if (route != null) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                        }
                        to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
                    } else {
                        to = null;
                    }
                }

                if (to != null
                        && (!isRelayAgent || isRelayed
                        || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {

                    message = MARBENa(null, data, from);
                    message = MARBENj(message, to.getFQDN());
                    if (this.stack.MARBENqb()) {
                        int newRoute = MARBENa().MARBENl().getRouteIndex(data);
                        if (newRoute > -1) {
                            message = MARBENb(message, newRoute);
                        }
                        message = MARBENb(null, message, from);
                    } else {
                        message = MARBENb(null, message, from);
                    }

                    long nextHopByHopId = to.getNextHopByHopId();
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[14] + nextHopByHopId);
                    }
                    message = to.withHopByHopAndEndToEndIds(message,
                            nextHopByHopId,
                            MARBENa().MARBENl().getEndToEndIdAsLong(message));
                    message = encryptForwarded(message, data, from);
                    if (message == null) {
                        return DiameterStatus.ok.toString();
                    }
                    rememberForwarded(message, hopByHopId, from, data);
                    ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);

                    return DiameterStatus.ok.toString();
                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[32] + peerFQDN);
                }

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
        String destHost = MARBENa().MARBENl().getDestHost(data);
        if (destHost != null) {
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[17] + destHost);
            }
            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(destHost);
        }

        if (to == null) { // Look up peers by destination realm and application
            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[26] + destHost);
            }
            String destRealm = MARBENa().MARBENl().getDestRealm(data);
            List peerFQDNsAndAppId = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(destRealm, applicationId);

            if (!peerFQDNsAndAppId.isEmpty()) {
                DiameterRoute route = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(peerFQDNsAndAppId, null, applicationId, sessionId);
                if (route != null) {
                    to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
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
            String destRealm = MARBENa().MARBENl().getDestRealm(data);
            List peerFQDNsAndAppId = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENb(destRealm, -1L);

            if (!peerFQDNsAndAppId.isEmpty()) {
                DiameterRoute route = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(peerFQDNsAndAppId, null, applicationId, sessionId);
                if (route != null) {
                    to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
                }

            }
            if (to == null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[28] + destRealm);
                }
            }
        }

        if (to != null) {
            if (MARBENh(data, to.getFQDN())) {
                DiameterRoute route = MARBENb(data, to.getFQDN());

                if (route != null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                    }
                    to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
                } else {
                    to = null;
                }
            }

            if (to != null
                    && (!isRelayAgent || isRelayed
                    || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {
                message = MARBENa(null, data, from);
                message = MARBENj(message, to.getFQDN());
                if (this.stack.MARBENqb()) {
                    int newRoute = MARBENa().MARBENl().getRouteIndex(data);
                    if (newRoute > -1) {
                        message = MARBENb(message, newRoute);
                    }
                    message = MARBENb(null, message, from);
                } else {
                    message = MARBENb(null, message, from);
                }

                message = to.withHopByHopAndEndToEndIds(message, to.getNextHopByHopId(), MARBENa().MARBENl().getEndToEndIdAsLong(message));
                message = encryptForwarded(message, data, from);
                if (message == null) {
                    return DiameterStatus.ok.toString();
                }
                rememberForwarded(message, hopByHopId, from, data);
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                return DiameterStatus.ok.toString();
            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[16]);
            }

            message = MARBENe(data, ((MARBENqc) getDiameterStack()).MARBENJ());
            message = MARBENa().MARBENl().setECmdFlg(message);
            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(from != null ? from : MARBENa().MARBENl().getOriginHost(data));
            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);

            return DiameterStatus.ok.toString();
        }

        if (LOG.isLoggable(Level.FINEST)) {
            LOG.log(Level.FINEST, STRINGS[21]);
        }

        message = MARBENe(data, ((MARBENqc) getDiameterStack()).MARBENJ());
        message = MARBENa().MARBENl().setECmdFlg(message);
        to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(from != null ? from : MARBENa().MARBENl().getOriginHost(data));
        ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);

        return DiameterStatus.ok.toString();
    }

    @Override
    public String sendMessage(String peerFQDN, byte[] data, String peerOrigin, boolean checkFlag) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[30] + peerFQDN + STRINGS[5] + new String(data) + STRINGS[5] + peerOrigin + STRINGS[48] + checkFlag + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[29]);
        }

        return MARBENa(peerFQDN, data, peerOrigin, checkFlag, false);
    }

    public String MARBENa(String peerFQDN, byte[] data, String peerOrigin, boolean checkFlag, boolean isProxyTrafficEnabled) {

        byte[] message = null; // Final Message to send

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[30] + peerFQDN + STRINGS[5] + new String(data) + STRINGS[5] + peerOrigin + STRINGS[48] + checkFlag + "" + isProxyTrafficEnabled + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[29]);
        }

        try {
            // Reject the message according to the stack's validation settings
            int appIdCheck = ((MARBENqc) stack).MARBENzb().MARBENb();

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

            if (engine.MARBENrb()) {

                boolean accepted =
                        ((MARBENqc) stack).MARBENzb().MARBENc();

                if (!accepted) {
                    LOG.log(Level.SEVERE, STRINGS[49]);
                    throw new DiameterInvalidMessageException(STRINGS[59]);
                }

            }

            MARBENkf to = null;
            boolean isRequest = MARBENa().MARBENl().isRequestBit(data);
            if (!isRequest) {

                if (peerFQDN == null) {
                    // Routing by reply
                    if (answerForwarded(data)) {
                        return DiameterStatus.ok.toString();
                    }
                    MARBENxf routeRecord = null;
                    if ((routeRecord = (MARBENxf) MARBENa().MARBENl().getPrivateAVP(data)) == null) {
                        if (LOG.isLoggable(Level.INFO)) {
                            LOG.log(Level.INFO, STRINGS[12]);
                        }
                        return DiameterStatus.ok.toString();
                    }

                    MARBENag rrValue = null;
                    ArrayList list = routeRecord.findAllByCode(avpCode);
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
                                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().
                                getPeerTable().
                                MARBENc(peerFqdn);
                    } else {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, STRINGS[34]);
                        }

                        return DiameterStatus.ok.toString();
                    }

                    if (to != null) {
                        if (this.stack.MARBENqb()) {
                            data = MARBENa(data, to.getPeerRealm());
                        }
                        // Set the Hop-by-Hop Identifier value
                        message = to.withHopByHopAndEndToEndIds(data,
                                Long.parseLong(hopByHopIdStr),
                                MARBENa().MARBENl().
                                getEndToEndIdAsLong(data));

                        message = MARBENa().MARBENl().removePrivateAVP(message);
                        ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                    }
                    return DiameterStatus.ok.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
                }

                to =
                        ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().
                        getPeerTable().
                        MARBENc(peerFQDN);

                if (to != null) {
                    if (this.stack.MARBENqb()) {
                        data = MARBENa(data, to.getPeerRealm());
                    }

                    ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, data);
                    return DiameterStatus.ok.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[13] + peerFQDN);
                }

                lastStatus = DiameterStatus.rtNoRouteFound;
                return lastStatus.toString();

            }

            if (stack.MARBENqb()) {
                data = MARBENa(data, null);
            }

            int applicationId = MARBENa().MARBENl().getAppId(data);

            String sessionId =
                    MARBENa().MARBENl().getSessionId(data);
            long hopByHopId =
                    MARBENa().MARBENl().getHopByHopId(data);
            long endToEndId =
                    MARBENa().MARBENl().getEndToEndId(data);

            boolean isRelayed = isProxyTrafficEnabled;

            boolean isRelayAgent = ((MARBENqc) getDiameterStack()).MARBENvb();
            if (isRelayAgent && !isRelayed) {
                if (((PeerManager) ((MARBENqc) getDiameterStack()).LANRENIXCb()).hasAgentListener()) {
                    isRelayed = isTrafficEnabled(sessionId,
                            MARBENa().MARBENl().getOriginHost(data),
                            MARBENa().MARBENl().getOriginRealm(data),
                            data);
                }
            }

            String from = pendingSessions.get(hopByHopId + "" + endToEndId);

            pendingSessions.remove(hopByHopId + "" + endToEndId);

            if (peerFQDN != null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[20] + peerFQDN);
                }

                to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(peerFQDN);

                if (to != null) {
                    // The peer already handled this message: look for another route
                    if (MARBENh(data, to.getFQDN())) {
                        DiameterRoute route = MARBENb(data, to.getFQDN());

                        if (route != null) {
                            if (LOG.isLoggable(Level.FINEST)) {
                                LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                            }
                            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
                        } else {
                            to = null;
                        }
                    }

                    if (to != null
                            && (!isRelayAgent || isRelayed
                            || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {

                        message = MARBENa(null, data, from);
                        message = MARBENj(message, to.getFQDN());
                        boolean modifyRoute = this.stack.MARBENqb();
                        if (modifyRoute) {
                            int newRoute = MARBENa().MARBENl().getRouteIndex(data);
                            if (newRoute > -1) {
                                message = MARBENb(message, newRoute);
                            }
                        }
                        message = MARBENb(null, message, from);
                        if (checkFlag) {
                            message = MARBENa(message, checkFlag);
                        }
                        message =
                                to.withHopByHopAndEndToEndIds(message,
                                to.getNextHopByHopId(),
                                MARBENa().MARBENl().getEndToEndIdAsLong(message));
                        rememberForwarded(message, hopByHopId, from, data);

                        boolean f = (((MARBENqc) getDiameterStack())).MARBENZ();
                        if (f) {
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
                                byte[] errorAnswer = MARBENe(data, STRINGS[18]);
                                errorAnswer = MARBENa().MARBENl().setECmdFlg(errorAnswer);
                                String originHost = MARBENa().MARBENl().getOriginHost(data);
                                to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, errorAnswer);
                                return DiameterStatus.ok.toString();
                            }
                        }

                        f = ((MARBENqc) getDiameterStack()).MARBENf();
                        if (f) {
                            MARBENxf diameterMessage = (MARBENxf) MARBENa().MARBENl().getPrivateAVP(message);

                            if (diameterMessage != null) {
                                try {
                                    diameterMessage = ((MARBENqc) getDiameterStack()).MARBENab().encodeMessage(diameterMessage);
                                    message = MARBENa().MARBENl().removePrivateAVP(message);
                                    message = MARBENa().MARBENib().encodeGroupedAVP(diameterMessage,
                                            new PacketBuffer(message));
                                } catch (EncryptionException ex) {
                                    if (LOG.isLoggable(Level.FINEST)) {
                                        LOG.log(Level.FINEST, STRINGS[50]);
                                    }

                                    byte[] errorAnswer = MARBENe(data, STRINGS[18]);
                                    errorAnswer = MARBENa().MARBENl().setECmdFlg(errorAnswer);
                                    String originHost = MARBENa().MARBENl().getOriginHost(data);
                                    to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                                    ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, errorAnswer);
                                    return DiameterStatus.ok.toString();
                                }

                                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                            } else {
                                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                            }
                        } else {
                            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                        }

                        return DiameterStatus.ok.toString();
                    }

                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[57] + peerFQDN);
                    }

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
            String destHost = MARBENa().MARBENl().getDestHost(data);
            if (destHost != null) {
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[17] + destHost);
                }
                to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(destHost);
            }

            if (to == null) { // Look up peers by destination realm and application
                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[26] + destHost);
                }
                String destRealm = MARBENa().MARBENl().getDestRealm(data);
                List peerFQDNsAndAppId = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(destRealm, applicationId);

                if (!peerFQDNsAndAppId.isEmpty()) {
                    DiameterRoute route = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(peerFQDNsAndAppId, null, applicationId, sessionId);
                    if (route != null) {
                        to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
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
                String destRealm = MARBENa().MARBENl().getDestRealm(data);
                List peerFQDNsAndAppId = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENb(destRealm, -1L);

                if (!peerFQDNsAndAppId.isEmpty()) {
                    DiameterRoute route = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(peerFQDNsAndAppId, null, applicationId, sessionId);
                    if (route != null) {
                        to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
                    }

                }
                if (to == null) {
                    if (LOG.isLoggable(Level.FINEST)) {
                        LOG.log(Level.FINEST, STRINGS[28] + destRealm);
                    }
                }
            }

            if (to != null) {
                if (MARBENh(data, to.getFQDN())) {
                    DiameterRoute route = MARBENb(data, to.getFQDN());

                    if (route != null) {
                        if (LOG.isLoggable(Level.FINEST)) {
                            LOG.log(Level.FINEST, STRINGS[19], STRINGS[25] + route.toString());
                        }
                        to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(route.getRemotePeerFQDN());
                    } else {
                        to = null;
                    }
                }

                if (to != null
                        && (!isRelayAgent || isRelayed
                        || (to.getTrafficState() & DiameterPeer.TrafficState.ENABLE_SEND_DISABLE_RECEIVE.getValue()) != 0)) {
                    message = MARBENa(null, data, from);
                    message = MARBENj(message, to.getFQDN());

                    boolean modifyRoute = this.stack.MARBENqb();
                    if (modifyRoute) {
                        int newRoute = MARBENa().MARBENl().getRouteIndex(data);
                        if (newRoute > -1) {
                            message = MARBENb(message, newRoute);
                        }
                    }
                    message = MARBENb(null, message, from);

                    if (checkFlag) {
                        message = MARBENa(message, checkFlag);
                    }

                    message = to.withHopByHopAndEndToEndIds(message, to.getNextHopByHopId(), MARBENa().MARBENl().getEndToEndIdAsLong(message));
                    rememberForwarded(message, hopByHopId, from, data);

                    boolean f = (((MARBENqc) getDiameterStack())).MARBENZ();
                    if (f) {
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
                            byte[] errorAnswer = MARBENe(data, STRINGS[18]);
                            errorAnswer = MARBENa().MARBENl().setECmdFlg(errorAnswer);
                            String originHost = MARBENa().MARBENl().getOriginHost(data);
                            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, errorAnswer);
                            return DiameterStatus.ok.toString();
                        }
                    }

                    f = ((MARBENqc) getDiameterStack()).MARBENf();
                    if (f) {
                        MARBENxf diameterMessage = (MARBENxf) MARBENa().MARBENl().getPrivateAVP(message);

                        if (diameterMessage != null) {
                            try {
                                diameterMessage = ((MARBENqc) getDiameterStack()).MARBENab().encodeMessage(diameterMessage);
                                message = MARBENa().MARBENl().removePrivateAVP(message);
                                message = MARBENa().MARBENib().encodeGroupedAVP(diameterMessage,
                                        new PacketBuffer(message));
                            } catch (EncryptionException ex) {

                                if (LOG.isLoggable(Level.FINEST)) {
                                    LOG.log(Level.FINEST, STRINGS[50]);
                                }

                                byte[] errorAnswer = MARBENe(data, STRINGS[18]);
                                errorAnswer = MARBENa().MARBENl().setECmdFlg(errorAnswer);
                                String originHost = MARBENa().MARBENl().getOriginHost(data);
                                to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, errorAnswer);
                                return DiameterStatus.ok.toString();
                            }

                            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                        } else {
                            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                        }
                    } else {
                        ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);
                    }

                    return DiameterStatus.ok.toString();

                }

                if (LOG.isLoggable(Level.FINEST)) {
                    LOG.log(Level.FINEST, STRINGS[52]);
                }

                message = MARBENe(data, STRINGS[18]);
                message = MARBENa().MARBENl().setECmdFlg(message);
                String originHost = MARBENa().MARBENl().getOriginHost(data);
                to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
                ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);

                return DiameterStatus.ok.toString();

            }

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[21]);
            }

            message = MARBENe(data, STRINGS[18]);
            message = MARBENa().MARBENl().setECmdFlg(message);
            String originHost = MARBENa().MARBENl().getOriginHost(data);
            to = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getPeerTable().MARBENc(originHost);
            ((MARBENqc) getDiameterStack()).MARBENyb().MARBENa(to, message);

            return DiameterStatus.ok.toString();

        } catch (DiameterInvalidMessageException ex) {

            if (LOG.isLoggable(Level.FINEST)) {
                LOG.log(Level.FINEST, STRINGS[56], new Object[]{STRINGS[29], ex, ex.getMessage()});
            }

            return null;

        }

    }

    // Overwrites the Hop-by-Hop (offset 12) and End-to-End (offset 16) identifiers of the header
    public byte[] MARBENa(byte[] message, long hopByHopId, long endToEndId) {
        PacketBuffer buffer = new PacketBuffer();

        buffer.appendBytes(message);

        buffer.writeAt(12,
                new PacketBuffer(hopByHopId, 4));
        buffer.writeAt(16,
                new PacketBuffer(endToEndId, 4));

        return buffer.toByteArray();
    }

    private byte[] MARBENj(byte[] originMessage, String localFQDN) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[36] + DiameterDecoderImpl.toHex(originMessage) + "" + localFQDN + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[35]);
        }
        try {

            DiameterDecoderImpl diameterMessage = MARBENa().MARBENl();

            MARBENxf routeA_AVP = (MARBENxf) diameterMessage.getPrivateAVP(originMessage);
            if (routeA_AVP != null) {
                ArrayList list = routeA_AVP.findAllByCode(avpCode);

                if (list != null && list.size() > 0) {

                    MARBENag conv_id_AVP =
                            (MARBENag) list.get(0);

                    if (conv_id_AVP != null) {

                        String rr = conv_id_AVP.getStringValue();
                        String rrUpdated = "";
                        if (rr.indexOf(STRINGS[37]) == -1) {
                            rrUpdated = rr + STRINGS[37] + localFQDN;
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
                                    rrUpdated += "" + localFQDN;
                                }
                            }
                        }

                        routeA_AVP.remove(conv_id_AVP);

                        conv_id_AVP.setStringValue(rrUpdated);

                        routeA_AVP.add(conv_id_AVP);

                        originMessage =
                                diameterMessage.removePrivateAVP(originMessage);

                        originMessage = MARBENa().MARBENib().encodeGroupedAVP(routeA_AVP,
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

    // Returns true when the given peer already appears in the message's peer names
    boolean MARBENh(byte[] message, String localFQDN) {

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[97]);
        }

        boolean b = false;

        List peerNamesAVPs = MARBENa().MARBENl().
                getRouteRecordAVPs(message);
        if (peerNamesAVPs != null) {
            for (int
                    i = 0; i < peerNamesAVPs.size();
                    i++) {
                DiameterOctetStringAVP peerNameAVP = (DiameterOctetStringAVP) peerNamesAVPs.get(i);
                b = peerNameAVP.getStringValue().equalsIgnoreCase(localFQDN);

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

    public DiameterRoute MARBENb(byte[] message, String except) {
        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[69]);

        }

        DiameterDecoderImpl dm = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getDecoder();

        int appId = dm.getAppId(message);
        String destRealm = dm.getDestRealm(message);
        String sessionId = dm.getSessionId(message);

        ArrayList list = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENp().MARBENa(appId, destRealm);

        Vector v = null;
        MARBENxf m = (MARBENxf) dm.getPrivateAVP(message);
        if (m != null) {
            v = dm.getRecordedPeers(m, appId);
        }
        if (except != null) {
            if (v == null) {
                v = new Vector();
            }
            v.add(except);
        }

        DiameterRoute result = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(list, v, appId, sessionId);

        if (result == null) {
            ArrayList newList = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(-1, destRealm);
            result = ((MARBENqc) getDiameterStack()).MARBENyb().MARBENf().getRouteTable().MARBENa(newList, v, appId, sessionId);

            if (result == null) {
                if (LOG.isLoggable(Level.FINE)) {
                    LOG.log(Level.FINE, STRINGS[10], STRINGS[69]);

                }

                return null;

            }
        }

        return result;

    }

    private byte[] MARBENc(byte[] message, String from) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[11] + DiameterDecoderImpl.toHex(message) + "" + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[9]);
        }

        DiameterDecoderImpl diameterMessage = MARBENa().MARBENl();

        MARBENxf routeA_AVP =
                (MARBENxf) diameterMessage.getPrivateAVP(message);
        if (routeA_AVP != null) {
            String strValue = "";
            ArrayList list = routeA_AVP.findAllByCode(avpCode);
            if (list != null && list.size() > 0) {
                MARBENag hopByHopId_AVP = (MARBENag) list.get(0);
                String[] arrStrValue = hopByHopId_AVP.getStringValue().split("");

                if (arrStrValue != null && arrStrValue.length >= 2) {
                    for (int
                            i = 0; i < arrStrValue.length; i++) {

                        if (i > 0) {
                            strValue += "";
                        }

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
                routeA_AVP.remove(hopByHopId_AVP);
                hopByHopId_AVP.setStringValue(strValue);
                routeA_AVP.add(hopByHopId_AVP);

                message = diameterMessage.removePrivateAVP(message);
                message = MARBENa().MARBENib().encodeGroupedAVP(routeA_AVP,
                        new PacketBuffer(message));
            }

        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[9]);
        }

        return message;
    }

    private byte[] MARBENa(byte[] message, boolean forcedCheck) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[67] + DiameterDecoderImpl.toHex(message) + "" + forcedCheck + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[66]);
        }

        DiameterDecoderImpl diameterMessage = MARBENa().MARBENl();

        MARBENxf routeA_AVP =
                (MARBENxf) diameterMessage.getPrivateAVP(message);
        if (routeA_AVP != null) {
            String strValue = "";
            ArrayList list = routeA_AVP.findAllByCode(avpCode);
            if (list != null && list.size() > 0) {
                MARBENag hopByHopId_AVP = (MARBENag) list.get(0);
                String strValueTemp = hopByHopId_AVP.getStringValue();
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

                routeA_AVP.remove(hopByHopId_AVP);
                hopByHopId_AVP.setStringValue(strValue);
                routeA_AVP.add(hopByHopId_AVP);

                byte[] stripped = diameterMessage.removePrivateAVP(message);
                message =
                        MARBENa().MARBENib().encodeGroupedAVP(routeA_AVP,
                        new PacketBuffer(stripped));
            }

        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[66]);
        }

        return message;
    }

    private byte[] MARBENi(byte[] message, String from) {

        if (LOG.isLoggable(Level.FINER)) {
            LOG.log(Level.FINER, STRINGS[7], STRINGS[67] + DiameterDecoderImpl.toHex(message) + "" + from + "");
        } else if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[7], STRINGS[76]);
        }

        DiameterDecoderImpl diameterMessage = MARBENa().MARBENl();

        MARBENxf routeA_AVP =
                (MARBENxf) diameterMessage.getPrivateAVP(message);
        if (routeA_AVP != null) {
            String strValue = "";
            ArrayList list = routeA_AVP.findAllByCode(avpCode);
            if (list != null && list.size() > 0) {
                MARBENag hopByHopId_AVP = (MARBENag) list.get(0);
                String strValueTemp = hopByHopId_AVP.getStringValue();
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

                routeA_AVP.remove(hopByHopId_AVP);
                hopByHopId_AVP.setStringValue(strValue);
                routeA_AVP.add(hopByHopId_AVP);

                byte[] stripped = diameterMessage.removePrivateAVP(message);
                message =
                        MARBENa().MARBENib().encodeGroupedAVP(routeA_AVP,
                        new PacketBuffer(stripped));
            }

        }

        if (LOG.isLoggable(Level.FINE)) {
            LOG.log(Level.FINE, STRINGS[10], STRINGS[76]);
        }

        return message;
    }

    private HashMap<String, Object> MARBENf(byte[] message, String from) throws Exception {

        String destHost = null;
        HashMap<String, Object> hashtable = new HashMap<String, Object>();

        if (from != null) {
            String originHost = MARBENa().MARBENl().getOriginHost(message);
            if (originHost.trim().length() != from.trim().length()) {
                throw new Exception(STRINGS[100]);
            }

            message = MARBENa().MARBENl().
                    replaceOriginHost(message, from);

            message = MARBENa().MARBENl().
                    replaceInSessionId(message, originHost, from);
        }

        HashMap origin = MARBENa().MARBENl().
                removeRouteRecord(message, 1, null);
        if (origin != null) {

            message = (byte[]) origin.get(STRINGS[54]);
            if (origin.get(STRINGS[62]) != null) {
                destHost = (String) origin.get(STRINGS[62]);
            }

        }

        int index = 1 + (MARBENa().MARBENl().
                getRouteRecordAVPs(message).size() - 1);

        HashMap knames = MARBENa().MARBENl().
                extractRouteRecord(message, index, null);

        if (knames != null) {
            message = (byte[]) knames.get(STRINGS[54]);
            Object dh = knames.get(STRINGS[62]);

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

        hashtable.put(STRINGS[54], message);

        if ((destHost != null) && ((destHost.length() > 0))) {
            hashtable.put(STRINGS[62], destHost);
        }

        return hashtable;
    }

    private static char[] toChars(String s) {
        char[] cs = s.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 0x60;
        }
        return cs;
    }

    // Decodes an obfuscated string constant
    private static String unmask(char[] cs) {
        for (int i = 0; i < cs.length; i++) {
            int key;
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
        return new String(cs).intern();
    }
}
