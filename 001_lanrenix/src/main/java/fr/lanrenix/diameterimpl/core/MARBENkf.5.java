package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterEventCapabilityExchangeSendFailure;
import fr.lanrenix.diameter.DiameterEventCapabilityExchangeSendSuccess;
import fr.lanrenix.diameter.DiameterEventCapabilityUpdateSendFailure;
import fr.lanrenix.diameter.DiameterEventCapabilityUpdateSendSuccess;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameter.DiameterStatus;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MARBENkf implements Runnable, MARBENx, DiameterPeer {
    private boolean MARBENM;
    private String MARBENc;
    private long MARBENl;
    private Properties MARBENE;
    public MARBENed MARBENg;
    public MARBENed MARBENV;
    public MARBENed MARBENi;
    MARBENte MARBENe;
    private MARBENgd MARBENdb;
    private MARBENsf MARBENy;
    private MARBENng MARBENx;
    private MARBENde MARBENz;
    private MARBENif MARBENv;
    public ConcurrentHashMap MARBENw;
    private static Logger MARBENm;
    static Logger MARBEND;
    private int MARBENK;
    private String MARBENk;
    private DiameterPeerMBeanImpl MARBENj;
    private MARBENjd MARBENB;
    protected static final String MARBENW;
    MARBENvd MARBENr;
    private int MARBENH;
    MARBENgc MARBENd;
    private DiameterPeer.TrafficState MARBENkb;
    MARBENpb MARBENbb;
    private boolean MARBENo;
    private boolean MARBENI;
    static final byte[] MARBENu;
    private static final String[] z;

    // Handles a received message: requests are remembered by hop-by-hop id, statistics are
    // updated, and the decoded message is queued for delivery.
    public DiameterStatus MARBENb(byte[] bs) {
        if (MARBEND.isLoggable(Level.FINER)) {
            String s = z[63] + MARBENe(bs) + ")";
            MARBEND.log(Level.FINER, z[9], s);
        } else if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[9], z[69]);
        }

        boolean isRequest = MARBENob().isRequestBit(bs);
        if (isRequest) {
            // A later request with the same hop-by-hop id replaces the earlier entry in MARBENw,
            // so only the most recent bytes per id are kept.
            MARBENw.put(MARBENob().getHopByHopId(bs), bs);
            // MARBENbb is optional, so the id is passed on only when it is set.
            if (MARBENbb != null) {
                MARBENbb.MARBENb(MARBENob().getHopByHopId(bs));
            }

            if (MARBENpb().MARBENm().MARBENz()) {
                MARBENoh.MARBENb().MARBENb(MARBENW).MARBENa(this);
            }

            MARBENB.MARBENr();
            MARBENB.MARBENo();
            try {
                // When MARBENpb().MARBENa(this) is true, the counters are taken from key 0 instead
                // of the message's application id. The request and answer branches follow the same
                // rule.
                if (!MARBENpb().MARBENa(this)) {
                    MARBENe.MARBENx().MARBENm().MARBENa((long) MARBENy.getAppId(bs)).MARBENM.MARBENl();
                } else {
                    MARBENe.MARBENx().MARBENm().MARBENa(0L).MARBENM.MARBENl();
                }
            } catch (MARBENrc nrc) {
                if (MARBEND.isLoggable(Level.FINER)) {
                    MARBEND.log(Level.FINER, z[17], new Object[]{nrc, nrc.getMessage(), z[64], z[69]});
                }
            }
        } else {
            MARBENB.MARBENj();
            MARBENB.MARBENo();
            try {
                if (!MARBENpb().MARBENa(this)) {
                    MARBENe.MARBENx().MARBENm().MARBENa((long) MARBENy.getAppId(bs)).MARBENM.MARBENu();
                } else {
                    MARBENe.MARBENx().MARBENm().MARBENa(0L).MARBENM.MARBENu();
                }
            } catch (MARBENrc nrc) {
                if (MARBEND.isLoggable(Level.FINER)) {
                    MARBEND.log(Level.FINER, z[17], new Object[]{nrc, nrc.getMessage(), z[64], z[69]});
                }
            }
        }

        // Any failure while logging, decoding or queueing is logged at FINER and dropped, so this
        // method always returns DiameterStatus.ok, even when nothing reached MARBENi.
        try {
            if (MARBEND.isLoggable(Level.INFO)) {
                MARBEND.log(Level.INFO, z[68] + MARBENy.getSessionId(bs) + z[65] + MARBENy.MARBENg(bs)
                        + z[66] + MARBENy.MARBENk(bs));
            }

            MARBENi.MARBENb(MARBENc(bs));
        } catch (Exception e) {
            if (MARBEND.isLoggable(Level.FINER)) {
                MARBEND.log(Level.FINER, z[17], new Object[]{e, e.getMessage(), z[67], z[69]});
            }
        }

        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[4], z[69]);
        }
        return DiameterStatus.ok;
    }

    // Handles a send event: reports capability exchange/update outcomes, then dispatches the event.
    public synchronized void MARBENa(DiameterEvent event, byte[] bs) {
        if (MARBEND.isLoggable(Level.FINER)) {
            String s = z[93] + event + "," + MARBENe(bs) + ")";
            MARBEND.log(Level.FINER, z[9], s);
        }

        MARBEND.log(Level.FINE, z[9], z[96]);

        // Capability outcomes are reported only when MARBENe.MARBENm().MARBENc() is non-null.
        // Events that are neither MARBENme nor MARBENle produce no report, and failure reports
        // always carry 0.
        if (MARBENe.MARBENm().MARBENc() != null) {
            int cmdCode = MARBENy.getCmdCode(bs);
            if (cmdCode == MARBENK) {
                if (event instanceof MARBENme) {
                    DiameterEventCapabilityExchangeSendSuccess success = new DiameterEventCapabilityExchangeSendSuccess(this,
                            MARBENv.MARBENyb());
                    MARBENe.MARBENx().MARBENa(success);
                } else if (event instanceof MARBENle) {
                    DiameterEventCapabilityExchangeSendFailure failure = new DiameterEventCapabilityExchangeSendFailure(this,
                            MARBENv.MARBENyb(), 0);
                    MARBENe.MARBENx().MARBENa(failure);
                }
            } else if (cmdCode == MARBENH) {
                if (event instanceof MARBENme) {
                    DiameterEventCapabilityUpdateSendSuccess success = new DiameterEventCapabilityUpdateSendSuccess(this,
                            MARBENv.MARBENyb());
                    MARBENe.MARBENx().MARBENa(success);
                } else if (event instanceof MARBENle) {
                    DiameterEventCapabilityUpdateSendFailure failure = new DiameterEventCapabilityUpdateSendFailure(this,
                            MARBENv.MARBENyb(), 0);
                    MARBENe.MARBENx().MARBENa(failure);
                }
            }
        }

        // A result of -1 means the event has no mapping; it is logged, and MARBENv is left
        // untouched.
        int eventCode = MARBENv.MARBENa(event);
        if (eventCode != -1) {
            // MARBENv must hold the event code and the bytes before MARBENdb sees it.
            MARBENv.MARBENd(eventCode);
            MARBENv.MARBENa(bs);
            // If MARBENdb rejects the code, the call is retried with MARBENv.MARBENkb() only when
            // MARBENdb.MARBENc() is 0. Otherwise that value is logged as a warning.
            if (!MARBENdb.MARBENa(eventCode, MARBENv)) {
                if (MARBENdb.MARBENc() == 0) {
                    MARBENdb.MARBENa(MARBENv.MARBENkb(), MARBENv);
                } else if (MARBENm.isLoggable(Level.WARNING)) {
                    MARBENm.log(Level.WARNING, z[95], new Integer(MARBENdb.MARBENc()));
                }
            }

            // This runs whether or not MARBENdb accepted the event.
            MARBENv.MARBENI();
        } else if (MARBENm.isLoggable(Level.WARNING)) {
            MARBENm.log(Level.WARNING, z[94], z[96]);
        }

        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[4], z[96]);
        }
    }

    // Takes the next queued message and processes it, logging any failure.
    final void MARBENE() {
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[9], z[89]);
        }

        try {
            // If MARBENV.MARBENa() returns something other than a byte array, the cast fails and
            // the generic catch below handles it.
            byte[] message = (byte[]) MARBENV.MARBENa();
            MARBENa(message);
        } catch (DiameterInvalidMessageException e) {
            if (MARBEND.isLoggable(Level.FINE)) {
                MARBEND.log(Level.FINE, z[86]);
            }

            if (MARBENm.isLoggable(Level.WARNING)) {
                MARBENm.log(Level.WARNING, z[38], e.getMessage());
            }
        } catch (MARBENtc ntc) {
            if (MARBEND.isLoggable(Level.FINE)) {
                MARBEND.log(Level.FINE, z[85]);
            }

            if (MARBENm.isLoggable(Level.WARNING)) {
                MARBENm.log(Level.WARNING, z[38], ntc.getMessage());
            }
        } catch (InterruptedException e) {
            if (MARBEND.isLoggable(Level.FINE)) {
                MARBEND.log(Level.FINE, z[87]);
            }

            if (MARBENm.isLoggable(Level.WARNING)) {
                MARBENm.log(Level.WARNING, z[38], e.getMessage());
            }
        } catch (Exception e) {
            if (MARBENm.isLoggable(Level.WARNING)) {
                MARBENm.log(Level.WARNING, z[14], new Object[]{z[89], z[88], e.getMessage()});
            }
        }
    }
}
