package fr.lanrenix.diameterimpl.core.MARBENd;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterStack;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameterimpl.core.MARBENwe;
import fr.lanrenix.diameterimpl.core.DiameterDecoderImpl;

import java.util.ArrayList;

/**
 * What the accounting state machines read in the messages (RFC 6733 section 9),
 * found by command and AVP code.
 */
final class AcctRecords {

    /** Accounting-Request / Accounting-Answer. */
    static final long ACCOUNTING = 271;

    static final long ACCT_INTERIM_INTERVAL = 85;
    static final long ACCOUNTING_RECORD_TYPE = 480;
    static final long ACCOUNTING_RECORD_NUMBER = 485;

    static final int EVENT_RECORD = 1;
    static final int START_RECORD = 2;
    static final int INTERIM_RECORD = 3;
    static final int STOP_RECORD = 4;

    static final int DIAMETER_OUT_OF_SPACE = 4002;

    private AcctRecords() {
    }

    static boolean isAccounting(DiameterMessage message) {
        return message != null && message.getCommandCode() == ACCOUNTING;
    }

    /**
     * @return the value of the first AVP of that code (Integer32 / Unsigned32), -1 if none.
     */
    static long value(DiameterMessage message, long avpCode) {
        ArrayList found = message.getAVP(avpCode);
        if (found == null || found.isEmpty()) {
            return -1;
        }
        DiameterAVP avp = (DiameterAVP) found.get(0);
        if (avp instanceof DiameterUnsigned32AVP) {
            return ((DiameterUnsigned32AVP) avp).getValue();
        }
        if (avp instanceof DiameterInteger32AVP) {
            return ((DiameterInteger32AVP) avp).getValue();
        }
        return -1;
    }

    static int recordType(DiameterMessage message) {
        return (int) value(message, ACCOUNTING_RECORD_TYPE);
    }

    static boolean isSuccess(DiameterMessage answer) {
        long code = value(answer, DiameterDecoderImpl.RESULT_CODE);
        return code >= 2000 && code < 3000;
    }

    /**
     * @return the answer of the stack to a request: the header, the Session-Id, the result code, the
     *         stack's Origin-Host and Origin-Realm, the request's Accounting-Record-Type and -Number.
     */
    static MARBENwe answer(DiameterMessage request, int resultCode, DiameterStack stack) {
        MARBENwe answer = new MARBENwe();
        answer.loadHeader(request);
        answer.setRequestBit(false);
        answer.setErrorBit(false);
        if (request.getSessionIdAVPValue() != null) {
            answer.setSessionIdAVPValue(request.getSessionIdAVPValue());
        }
        answer.setResultCodeAVP(resultCode);
        answer.setOriginHostAVPValue(stack.getLocalFQDN());
        answer.setOriginRealmAVPValue(stack.getLocalRealm());
        answer.addAVPs(request.getAVP(ACCOUNTING_RECORD_TYPE));
        answer.addAVPs(request.getAVP(ACCOUNTING_RECORD_NUMBER));
        return answer;
    }
}
