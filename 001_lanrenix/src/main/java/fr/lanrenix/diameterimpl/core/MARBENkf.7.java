package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterSession;
import fr.lanrenix.diameter.DiameterSessionErrorEvent;
import fr.lanrenix.diameter.DiameterStatus;
import fr.lanrenix.diameter.proxy.DiameterProxyAgentListener;
import fr.lanrenix.diameter.relay.DiameterRelayAgentListener;
import fr.lanrenix.diameterimpl.MARBENb.MARBENe;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENkf implements Runnable, MARBENx, DiameterPeer {

    private boolean MARBENM;
    private boolean MARBENA;
    public MARBENed MARBENg;
    public MARBENed MARBENi;
    MARBENte MARBENe;
    private MARBENgd MARBENdb;
    private MARBENsf MARBENy;
    private MARBENng MARBENx;
    private MARBENde MARBENz;
    private MARBENif MARBENv;
    private MARBENwd MARBENb_2;
    /**
     * Pending requests: the hop-by-hop id of a sent request maps to its encoded bytes, which
     * incoming answers are matched against.
     */
    public ConcurrentHashMap MARBENw;
    private static Logger MARBENm;
    static Logger MARBEND;
    private int MARBENY;
    private int MARBENL;
    private int MARBENZ;
    private int MARBENU;
    private int MARBENK;
    private String MARBENk;
    private MARBENjd MARBENB;
    private int MARBENP;
    private String MARBENp;
    boolean MARBENq;
    private int MARBENH;
    MARBENgc MARBENd;
    private boolean MARBENhb;
    private DiameterPeer.TrafficState MARBENkb;
    MARBENpb MARBENbb;
    private int MARBENs;
    private int MARBENh;
    private boolean MARBENo;
    private boolean MARBENI;
    private int MARBENt;
    static final byte[] MARBENu;
    private static final String[] z;

    /**
     * Handles one received raw message and returns ok or peerMessageDiscarded. Answers must match
     * a pending request by hop-by-hop and end-to-end id. Requests go straight to disposal.
     */
    private DiameterStatus MARBENd(byte[] recvBuffer)
          throws DiameterInvalidMessageException {
        DiameterStatus returnCode = DiameterStatus.ok;

        // 1 - verifier qu'un message non puisse etre resolu localement.
        boolean checkForDisposal = true;
        // Requests skip the pending-request match.
        if (!MARBENy.isRequestBit(recvBuffer)) {

            // An answer is handled only if its hop-by-hop id is pending, unless MARBENb(-4L)
            // holds. In that case m may be null and the end-to-end check below is bypassed by the
            // ||.
            if (!MARBENw.containsKey(MARBENy.getHopByHopId(recvBuffer))
                  && !MARBENe.MARBENx().MARBENk().MARBENb(-4L)) {
                // aucune requête en attente pour ce hopByHopId
                checkForDisposal = false;
                if (MARBEND.isLoggable(Level.FINE)) {
                    MARBEND.log(Level.FINE, z[23]);
                }
            }
            else {
                //on recupere le message et son id
                byte[] m = (byte[]) MARBENw.get(MARBENy.getHopByHopId(recvBuffer));
                boolean processIt = false;
                // la réponse doit correspondre à la requête en attente (même endToEndId)
                if ((m != null && MARBENy.getEndToEndId(m) == MARBENy.getEndToEndId(recvBuffer))
                      || MARBENe.MARBENx().MARBENk().MARBENb(-4L)) {
                    processIt = true;
                }
                else {
                    processIt = false;
                }
                if (processIt) {
                    int ResultCode = 0;

                    // The Result-Code AVP is parsed as a decimal string, and a non-numeric value
                    // throws NumberFormatException out of this method. If the AVP is absent,
                    // MARBENA is used when positive, else the code stays 0.
                    if (MARBENy.getAVPValue(recvBuffer, MARBENL, z[26]) != null) {
                        ResultCode = Integer.parseInt(MARBENy.getAVPValue(recvBuffer, MARBENL, z[26]));

                    }
                    else if (MARBENy.MARBENA(recvBuffer) > 0) {
                        ResultCode = (int) MARBENy.MARBENA(recvBuffer);
                    }
                    if (ResultCode == MARBENZ) {
                        MARBENB.MARBENt();
                    }
                    else if (ResultCode == MARBENU) {
                        MARBENB.MARBENq();
                    }
                    if (!MARBENy.isErrorBit(recvBuffer)) {

                        // The pending entry is dropped on one path: no error bit,
                        // MARBENb(recvBuffer) null, and a result code other than MARBENZ and
                        // MARBENU. Every other answer leaves its entry in MARBENw, yet all paths
                        // still call MARBENi then MARBENo.
                        if (null == MARBENy.MARBENb(recvBuffer)) {
                            if (ResultCode == MARBENZ) {
                                MARBENB.MARBENi();
                                MARBENB.MARBENo();
                            }
                            else if (ResultCode != MARBENU) {
                                // la requête a reçu sa réponse : on la retire des requêtes en attente
                                MARBENw.remove(MARBENy.getHopByHopId(recvBuffer));
                                if (MARBENbb != null) {
                                    MARBENbb.MARBENa(MARBENy.getHopByHopId(recvBuffer));
                                }

                                MARBENB.MARBENi();
                                MARBENB.MARBENo();
                            }
                            else {
                                MARBENB.MARBENi();
                                MARBENB.MARBENo();
                            }
                        }
                        else {
                            MARBENB.MARBENi();
                            MARBENB.MARBENo();
                        }
                    }
                    else {
                        MARBENB.MARBENi();
                        MARBENB.MARBENo();
                    }
                    // A MARBENrc here is only logged at FINER. The matched answer still goes on to
                    // disposal.
                    try {
                        MARBENe.MARBENx().MARBENm().MARBENa(
                              0L).MARBENM.MARBENu();
                    }
                    catch (MARBENrc nape) {
                        if (MARBEND.isLoggable(Level.FINER))
                            MARBEND.log(Level.FINER, z[17],
                                  new Object[] { nape,
                                        nape.getMessage(), z[21],
                                        z[30] });
                    }
                }
                else {
                    // aucune requête en attente ne correspond à cette réponse
                    if (MARBEND.isLoggable(Level.FINE)) {
                        MARBEND.log(Level.FINE, z[12]);
                    }
                    // An unmatched answer never reaches disposal or MARBENv.MARBENb, and ends as
                    // peerMessageDiscarded.
                    checkForDisposal = false;
                }
            }
        }

        if (checkForDisposal) {
            // Runs for every request and every matched answer before the command code is looked
            // at.
            MARBENv.MARBENb(recvBuffer);
            int mid = MARBENy.getCmdCode(recvBuffer);
            // These four command codes are handled here instead of being forwarded. A non-zero
            // appId discards them with an INFO log, and only appId 0 is decoded.
            if (mid == MARBENK || mid == MARBENH
                  || mid == MARBENs || mid == MARBENh) {
                // on récupère l'appId
                long appId = MARBENy.getAppId(recvBuffer);

                if (appId != 0) {
                    if (MARBENm.isLoggable(Level.INFO)) {
                        MARBENm.log(Level.INFO, z[27] + mid
                              + z[15] + appId);
                    }
                    returnCode = DiameterStatus.peerMessageDiscarded;
                }
                else {
                    DiameterMessage decodedMessage = MARBENy
                          .decodeMessage(recvBuffer);

                    boolean criteria = false;

                    int checkCode;
                    if (MARBENe.MARBENp()) {
                        criteria = MARBENv.LANRENIXUb().MARBENa(
                              decodedMessage.getCommandCode(), decodedMessage.getRequestBit());
                        if (!criteria) {

                            if (decodedMessage.getCommandCode() != MARBENK) {
                                returnCode = DiameterStatus.peerMessageDiscarded;
                            }
                            MARBENv.MARBENa(decodedMessage);
                            checkCode = MARBENv.MARBENa(decodedMessage, true);
                        }
                        else {
                            MARBENv.MARBENa(decodedMessage);
                            checkCode = MARBENv.MARBENa(decodedMessage, true);
                        }
                    }
                    else {
                        MARBENv.MARBENa(decodedMessage);
                        checkCode = MARBENv.MARBENa(decodedMessage, true);
                    }
                    // If MARBENdb rejects checkCode, the current state is resubmitted unless it is
                    // 47. If it accepts, the state is resubmitted only when it is 24.
                    if (MARBENdb.MARBENa(checkCode, MARBENv)) {
                        int state = MARBENv.MARBENkb();
                        if (state == 24) {
                            MARBENdb.MARBENa(state, MARBENv);
                        }
                    }
                    else {
                        int state = MARBENv.MARBENkb();
                        if (state != 47) {
                            MARBENdb.MARBENa(state, MARBENv);
                        }
                    }

                    // Whenever a decoded message of one of the four local command codes has appId
                    // 0, the method reports ok, whatever the criteria check decided above.
                    returnCode = DiameterStatus.ok;
                }
            }
            else {
                // When MARBENp() holds, the criteria match and LANRENIXBb() is true, an answer built
                // with the code from findReturnCode is sent back and the message is not forwarded.
                // A send failure is only logged.
                if (MARBENe.MARBENp()) {
                    boolean criteria = MARBENv.LANRENIXUb().MARBENa(
                          MARBENy.getCmdCode(recvBuffer),
                          MARBENy.isRequestBit(recvBuffer));
                    if (criteria == true) {
                        boolean doIt = false;
                        doIt = MARBENpb().MARBENm().LANRENIXBb();

                        if (doIt) {
                            // construction de la réponse
                            String logMsg = z[29];
                            int lrc = MARBENz.findReturnCode(MARBENY, z[18]);
                            MARBENwe msg = (MARBENwe) MARBENe
                                  .MARBENa(
                                        recvBuffer, true,
                                        logMsg, lrc);
                            // envoi

                            try {
                                this.MARBENt().MARBENb(ByteBuffer.wrap(MARBENx.encode(msg)));
                            }
                            catch (MARBENe ne) {
                                if (MARBEND.isLoggable(Level.FINE))
                                    MARBEND.log(Level.FINE, z[32]);
                                if (MARBENm.isLoggable(Level.WARNING))
                                    MARBENm.log(Level.WARNING, z[13],
                                          ne.toString());
                            }

                            if (MARBEND.isLoggable(Level.FINE))
                                MARBEND.log(Level.FINE, logMsg);

                            // This return skips the MARBENv.MARBENI() call that every other path
                            // makes just before leaving the method, so the locally built answer is
                            // the only outcome for this message.
                            return DiameterStatus.peerMessageDiscarded;
                        }
                    }
                }
                // When MARBEND() is true the message is not forwarded and returnCode stays ok.
                // Only the state machine is fed, with 10 for I_CONNECTION and 19 for R_CONNECTION.
                // Both checks run independently.
                boolean terminateSession = MARBENe.MARBENm().MARBEND();
                if (terminateSession) {
                    // le message n'est pas transmis : seule la machine d'état est mise à jour
                    if (MARBENb_2 == MARBENwd.I_CONNECTION) {
                        if (!MARBENdb.MARBENa(10, MARBENv)) {
                            int state = MARBENv.MARBENkb();
                            if (state != 47) {
                                MARBENdb.MARBENa(state, MARBENv);
                            }
                        }

                    }
                    if (MARBENb_2 == MARBENwd.R_CONNECTION) {
                        if (!MARBENdb.MARBENa(19, MARBENv)) {
                            int state = MARBENv.MARBENkb();
                            if (state != 47) {
                                MARBENdb.MARBENa(state, MARBENv);
                            }
                        }
                    }
                }
                else {
                    try {
                        // Answers, and every message when MARBENvb() is false, are forwarded
                        // without the traffic checks.
                        if (MARBENe.MARBENm()
                              .MARBENvb()) {
                            if (MARBENy.isRequestBit(recvBuffer)) {
                                // reply : la session est connue ou un listener accepte le trafic
                                boolean reply = false;
                                boolean accepted;
                                DiameterSession session = MARBENe
                                      .MARBENx()
                                      .MARBENb()
                                      .MARBENa(
                                            MARBENy.getSessionId(recvBuffer));
                                // A session already known here is enough for reply.
                                if (session != null) {
                                    reply = true;
                                    accepted = MARBENhb();
                                }
                                else {
                                    String theSessionId = MARBENy.getSessionId(recvBuffer), ho = MARBENy
                                          .getOriginHost(recvBuffer), or = MARBENy
                                          .getOriginRealm(recvBuffer);
                                    // Without a known session, reply needs a context for the
                                    // message's appId that passes MARBENrb and MARBENP and already
                                    // holds this session id.
                                    if (!MARBENe.MARBENa(this)) {
                                        MARBENjg ctx = MARBENe
                                              .MARBENx()
                                              .MARBENk()
                                              .MARBENa(
                                                    (long) MARBENy.getAppId(recvBuffer));
                                        if (ctx.MARBENrb()
                                              && ctx.MARBENP()
                                              && null != ctx.MARBENe(theSessionId)) {
                                            reply = true;
                                        }
                                        accepted = MARBENhb();
                                    }
                                    else {
                                        // When MARBENa(this) is true, the answer comes from the
                                        // agent listener chosen by the local action. RELAY or
                                        // REDIRECT use the relay listener of context -1L, and
                                        // PROXY uses the proxy listener of context -2L. Any other
                                        // action, or MARBENg() false, leaves reply false.
                                        if (MARBENe
                                              .MARBENg()) {
                                            DiameterRoute.LocalAction action = MARBENe
                                                  .MARBENd(this);
                                            if (action == DiameterRoute.LocalAction.RELAY
                                                  || action == DiameterRoute.LocalAction.REDIRECT)
                                                reply = ((DiameterRelayAgentListener) MARBENe
                                                      .MARBENx()
                                                      .MARBENk()
                                                      .MARBENa(-1L)
                                                      .MARBENo()
                                                      .getDiameterListener())
                                                      .isTrafficEnabled(
                                                            theSessionId, ho, or, recvBuffer);
                                            else if (action == DiameterRoute.LocalAction.PROXY)
                                                reply = ((DiameterProxyAgentListener) this.MARBENe
                                                      .MARBENx()
                                                      .MARBENk()
                                                      .MARBENa(-2L)
                                                      .MARBENo()
                                                      .getDiameterListener())
                                                      .isTrafficEnabled(
                                                            theSessionId, ho, or, recvBuffer);
                                        }
                                        accepted = MARBENhb();
                                    }
                                }

                                // A request is forwarded only if MARBENhb() accepted it and either
                                // something above set reply or the traffic state has the
                                // ENABLE_RECEIVE_DISABLE_SEND bit. Otherwise it is logged and
                                // MARBENv gets 53, and the method still returns ok.
                                if (accepted
                                      && (reply
                                      || (getTrafficState() & TrafficState.ENABLE_RECEIVE_DISABLE_SEND
                                            .getValue()) != 0)) {
                                    MARBENe.MARBENx().MARBENb(recvBuffer, this);
                                }
                                else {
                                    if (MARBEND.isLoggable(Level.FINE))
                                        MARBEND.log(Level.FINE, z[28] + this);
                                    MARBENv.MARBENe(53);
                                }
                            }
                            else {
                                MARBENe.MARBENx().MARBENb(recvBuffer, this);
                            }
                        }
                        else {
                            MARBENe.MARBENx().MARBENb(recvBuffer, this);
                        }
                        returnCode = DiameterStatus.ok;
                    }
                    catch (MARBENrc nape) {
                        returnCode = DiameterStatus.peerMessageDiscarded;
                        if (MARBEND.isLoggable(Level.FINE))
                            MARBEND.log(Level.FINE, z[17],
                                  new Object[] { nape,
                                        nape.getMessage(), z[25],
                                        z[31] });
                        if (MARBENm.isLoggable(Level.WARNING))
                            MARBENm.log(Level.WARNING, z[14],
                                  new Object[] { z[20],
                                        z[19],
                                        nape.getMessage() });
                        int resultCode;
                        if (MARBENy.isRequestBit(recvBuffer)) {
                            if (MARBEND.isLoggable(Level.FINE))
                                MARBEND.log(Level.FINE, z[22]);
                            resultCode = 52;

                            DiameterSession session = this.MARBENe
                                  .MARBENx()
                                  .MARBENb()
                                  .MARBENa(
                                        MARBENy.getSessionId(recvBuffer));

                            if (session != null) {
                                // The provider from the session's MARBENu() is both the event
                                // source and its declared provider.
                                DiameterSessionErrorEvent excep = new DiameterSessionErrorEvent(
                                      ((MARBENrb) session).MARBENu().MARBENo(),
                                      session, 4);
                                excep.setDiameterProvider(((MARBENrb) session).MARBENu().MARBENo());
                                ((MARBENrb) session).MARBENu().MARBENa(
                                      session, excep);
                            }
                        }
                        else {
                            if (MARBEND.isLoggable(Level.FINE))
                                MARBEND.log(Level.FINE, z[24]);

                            resultCode = 47;

                            DiameterSession session = this.MARBENe
                                  .MARBENx()
                                  .MARBENb()
                                  .MARBENa(
                                        MARBENy.getSessionId(recvBuffer));

                            if (session != null) {
                                DiameterSessionErrorEvent excep = new DiameterSessionErrorEvent(
                                      ((MARBENrb) session).MARBENu().MARBENo(),
                                      session, 6);
                                excep.setDiameterProvider(((MARBENrb) session).MARBENu().MARBENo());
                                ((MARBENrb) session).MARBENu().MARBENa(
                                      session, excep);
                            }
                        }

                        MARBENa(resultCode, recvBuffer);
                    }
                }
            }

        }
        else {
            returnCode = DiameterStatus.peerMessageDiscarded;
        }
        MARBENv.MARBENI();
        // At FINER the return code is logged and the method returns, so the FINE log below is
        // written only when FINER is off.
        if (MARBEND.isLoggable(Level.FINER)) {
            MARBEND.log(Level.FINER, z[16], new Object[] {
                  z[30], returnCode });
            return returnCode;
        }
        if (MARBEND.isLoggable(Level.FINE))
            MARBEND.log(Level.FINE, z[4],
                  z[30]);
        return returnCode;
    }

}
