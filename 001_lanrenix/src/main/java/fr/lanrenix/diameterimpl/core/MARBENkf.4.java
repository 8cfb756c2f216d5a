package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterPeer;
import fr.lanrenix.diameterimpl.MARBENb.MARBENd;
import fr.lanrenix.diameterimpl.MARBENb.MARBENe;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Worker loop that takes queued items from MARBENg and dispatches each by its MARBENvb kind:
 * DOWNSTREAM, UPSTREAM, TRANSPORTEVNT or DISCONNECT.
 */
public class MARBENkf implements Runnable, MARBENx, DiameterPeer {

    private MARBENsf MARBENy;
    public MARBENed MARBENg;
    private String MARBENc;
    private MARBENif MARBENv;
    private MARBENng MARBENx;
    MARBENte MARBENe;
    private MARBENgd MARBENdb;
    static Logger MARBEND;
    private static Logger MARBENm;
    private boolean MARBENI;
    MARBENgc MARBENd;
    private MARBENde MARBENz;
    private int MARBENgb;
    private MARBENwd MARBENb_2;
    private int MARBENt;
    private boolean MARBENM;
    private static final String[] z;

    /**
     * Synchronized, so calls into MARBENdb do not interleave with the DISCONNECT block in run,
     * which also locks this instance.
     */
    private synchronized void MARBENa(int seq, MARBENaf<?> e) {
        this.MARBENdb.MARBENa(seq, e);
    }

    /**
     * The loop ends when MARBENM is false, when the take from MARBENg is interrupted, or when it
     * returns null.
     */
    public void run() {
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[49]);
        }

        MARBENse dmsg = null;
        //wait for any message in the FIFO.

        while (MARBENM) {

            dmsg = null;
            try {

                dmsg = (MARBENse) MARBENg.MARBENa();

            } catch (InterruptedException ie) {
                if (MARBEND.isLoggable(Level.FINE)) {
                    MARBEND.log(Level.FINE, z[41]);
                }
                // The flag is cleared after the first warning, so a repeated interruption is not
                // reported again until something sets MARBENcc back to true.
                if (MARBENv.MARBENcc) {
                    MARBENv.MARBENcc = false;
                    if (MARBENm.isLoggable(Level.WARNING)) {
                        MARBENm.log(Level.WARNING, z[50] + ie.toString());
                    }
                }
                // An interruption while waiting ends the worker. An InterruptedException while
                // handling an UPSTREAM item is only logged, and the loop goes on.
                break;
            }

            if (dmsg == null) {
                break;
            } else {
                if (dmsg.MARBENb() == MARBENvb.DOWNSTREAM) {
                    this.MARBENb(dmsg.MARBENc());
                }
                //handles messages coming from upstream
                else if (dmsg.MARBENb() == MARBENvb.UPSTREAM) {
                    try {
                        int vendorId = MARBENz.findVendorId(z[7]);
                        byte[] answFromUpstream = dmsg.MARBENc();

                        String originHost = this.MARBENy.getOriginHost(answFromUpstream);
                        String originRealm = this.MARBENy.getOriginRealm(answFromUpstream);
                        // isError stays true only when both the error bit and the request bit are
                        // set. Such a request is rejected here and is never dispatched.
                        boolean isError = this.MARBENy.isErrorBit(answFromUpstream);
                        if (isError) {
                            isError = this.MARBENy.isRequestBit(answFromUpstream);
                        }
                        if (isError) {
                            String cause = z[43];
                            int rc = MARBENz.findReturnCode(vendorId, z[55]);

                            MARBENwe errmsg = (MARBENwe) this.MARBENe.MARBENa(answFromUpstream, true,
                                    cause, rc);
                            try {
                                MARBENd unknownPeerSess = MARBENt();

                                if (MARBEND.isLoggable(Level.FINE)) {
                                    MARBEND.log(Level.FINE, z[53], MARBENt().toString());
                                }

                                unknownPeerSess.MARBENb(ByteBuffer.wrap(this.MARBENx.encode(errmsg)));
                            } catch (MARBENe e) {
                                if (MARBEND.isLoggable(Level.FINE)) {
                                    MARBEND.log(Level.FINE, z[32]);
                                }
                                if (MARBENm.isLoggable(Level.WARNING)) {
                                    MARBENm.log(Level.WARNING, z[13], e.toString());
                                }
                            }

                            if (MARBEND.isLoggable(Level.FINE)) {
                                MARBEND.log(Level.FINE, cause);
                            }
                        }//dispatch accordingly.
                        else if (originHost != null && originRealm != null
                                && !originHost.equals("") && !originRealm.equals("")
                                || !this.MARBENy.isRequestBit(answFromUpstream)) {
                            MARBEND.log(Level.FINER, z[46] + this.MARBENy.getCmdCode(answFromUpstream));

                            this.MARBENa(dmsg.MARBENc());
                        }//a request with a missing origin host or realm is answered with an error.
                        else {
                            // Only requests missing an origin host or realm reach this branch. The
                            // host is checked first, so when both are missing only the host error
                            // is sent.
                            int rc = MARBENz.findReturnCode(vendorId, z[48]);

                            if (originHost == null || originHost.equals("")) {
                                int avpResCode = MARBENz.findAVPCode(vendorId, z[47]);
                                String cause = z[39];

                                MARBENwe errmsg = (MARBENwe) this.MARBENe.MARBENa(answFromUpstream, false, cause, avpResCode, rc,
                                        z[47]);
                                ArrayList originHostAVPs = errmsg.getAVP(MARBENz.findAVPCode(this.MARBENgb, z[37]));
                                if (MARBEND.isLoggable(Level.FINE)) {
                                    MARBEND.log(Level.FINE, z[40] + originHostAVPs.toString());
                                }
                                if (MARBEND.isLoggable(Level.FINE)) {
                                    MARBEND.log(Level.FINE, z[45] + errmsg.toString());
                                }


                                try {
                                    // This branch sends through MARBENv.MARBENg(), while the other
                                    // two error paths send through MARBENt().
                                    this.MARBENv.MARBENg().MARBENb(ByteBuffer.wrap(this.MARBENx.encode(errmsg)));


                                } catch (MARBENe e) {
                                    if (MARBEND.isLoggable(Level.FINE)) {
                                        MARBEND.log(Level.FINE, z[44]);
                                    }
                                    MARBENm.log(Level.WARNING, z[13], e.toString());
                                }

                            } else if (originRealm == null || originRealm.equals("")) {
                                int avpResCode = MARBENz.findAVPCode(vendorId, z[52]);
                                String cause = z[54];
                                int localAvpCode = MARBENz.findAVPCode(this.MARBENgb, z[52]);

                                MARBENwe errmsg = (MARBENwe) this.MARBENe.MARBENa(answFromUpstream, false, cause, avpResCode, localAvpCode,
                                        z[52]);


                                try {
                                    this.MARBENt().MARBENb(ByteBuffer.wrap(this.MARBENx.encode(errmsg)));
                                } catch (MARBENe e) {
                                    if (MARBEND.isLoggable(Level.FINE)) {
                                        MARBEND.log(Level.FINE, z[32]);
                                    }
                                    if (MARBENm.isLoggable(Level.WARNING)) {
                                        MARBENm.log(Level.WARNING, z[13], e.getMessage());
                                    }

                                }

                                if (MARBEND.isLoggable(Level.FINE)) {
                                    MARBEND.log(Level.FINE, cause);
                                }
                            }
                        }
                    } catch (DiameterInvalidMessageException e) {
                        if (MARBEND.isLoggable(Level.FINE)) {
                            MARBEND.log(Level.FINE, z[36]);
                        }
                        MARBENm.log(Level.WARNING, z[38], e.getMessage());
                    } catch (MARBENtc e) {
                        if (MARBEND.isLoggable(Level.FINE)) {
                            MARBEND.log(Level.FINE, z[42]);
                        }
                        MARBENm.log(Level.WARNING, z[38], e.getMessage());
                    } catch (InterruptedException e) {
                        if (MARBEND.isLoggable(Level.FINE)) {
                            MARBEND.log(Level.FINE, z[41]);
                        }
                        MARBENm.log(Level.WARNING, z[38], e.getMessage());
                    }
                } else if (dmsg.MARBENb() == MARBENvb.TRANSPORTEVNT) {
                    this.MARBENa(dmsg.MARBENa(), dmsg.MARBENc());

                } else if (dmsg.MARBENb() == MARBENvb.DISCONNECT) {
                    // The lock keeps the read of MARBENb_2 and the calls to MARBENa in step with
                    // other code synchronized on this instance. MARBENv.MARBENI() runs in every
                    // case, even when MARBENb_2 matches neither connection kind.
                    synchronized (this) {
                        if (MARBENb_2 == MARBENwd.I_CONNECTION) {
                            MARBENa(0, MARBENv);
                        } else if (MARBENb_2 == MARBENwd.R_CONNECTION) {
                            MARBENa(12, MARBENv);
                        }
                        MARBENv.MARBENI();
                    }

                }
            }

        }
        if (MARBEND.isLoggable(Level.FINE)) {
            MARBEND.log(Level.FINE, z[51]);
        }
    }
}
