/*
 * Holds one Diameter message in memory: the header fields (version, command and application codes,
 * hop-by-hop and end-to-end ids, request, proxiable, error and retransmit bits) plus an ordered
 * list of AVPs, which the list-style methods read and change directly. The base-AVP accessors go
 * through getAVP, which scans only the top-level list from front to back, so findCode yields the
 * first AVP with a code and findLastCode the last. The Session-Id, Origin and Destination setters
 * add a new AVP with the mandatory bit set only when none with that code is present, while
 * setResultCodeAVP replaces an existing one. All log and display text comes from the STRINGS
 * table, built once at class load by decode, and toString prints the header, then each AVP, with
 * grouped AVPs expanded by formatAVP.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVP;
import fr.lanrenix.diameter.DiameterAVPSet;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterOctetStringAVP;
import fr.lanrenix.diameter.DiameterRoute;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * No method here synchronizes, so a message that more than one thread can change needs locking by
 * its callers.
 */
public class MARBENwe implements DiameterMessage, Serializable {

    private String commandName;
    private String applicationName;
    private String tag;
    private long commandCode;
    private long endToEndId;
    private long hopByHopId;
    private long applicationId;
    /**
     * Order is kept and matters: setSessionIdAVPValue inserts at index 0, the other setters
     * append, and findCode returns the earliest match.
     */
    private ArrayList<DiameterAVP> avps;
    /**
     * Both logger names come from decode at class load; LOGGER is used only when clone fails,
     * RESULT_LOGGER only to trace a missing Result-Code at FINER.
     */
    private static final Logger LOGGER = Logger.getLogger(decode(toChars("")));
    private static final Logger RESULT_LOGGER = GatedLogger.getLogger(decode(toChars("")));
    /**
     * Plain text kept apart from the Result-Code AVP: setResultCodeAVP does not change it, and
     * getResultCodeAVPValue returns only what the string setters stored.
     */
    private String resultCodeValue;
    /**
     * When above zero, setSessionIdAVPValue gives this code to a Session-Id AVP it creates; zero,
     * the default, or a negative value selects the standard Session-Id code.
     */
    private long sessAvpCode;
    private boolean transmitBit;
    private static final long serialVersionUID = 1L;
    private boolean requestBit;
    private boolean proxiableBit;
    private boolean errorBit;
    private int version;
    /**
     * Cap on the members printed for one grouped AVP at one nesting level in formatAVP.
     */
    private static final int MAX_ELEMENTS = 1000;
    /**
     * Nesting depth at which formatAVP stops recursing, which bounds both the output and the
     * recursion depth.
     */
    private static final int INDENT_LIMIT = 20;
    private DiameterRoute route;
    private String host;
    private boolean flag;
    /**
     * Both flags are only stored and returned in this class.
     */
    private boolean useHopByHopIdFromMessage;
    private boolean useEndToEndIdFromMessage;

    /**
     * A new message starts as an answer (request bit clear), version 1, all codes and ids zero,
     * and an empty AVP list.
     */
    public MARBENwe() {
        requestBit = false;
        proxiableBit = false;
        errorBit = false;
        transmitBit = false;
        version = 1;
        commandCode = 0;
        endToEndId = 0;
        hopByHopId = 0;
        applicationId = 0;
        avps = new ArrayList<DiameterAVP>();
        commandName = null;
        applicationName = null;
        tag = null;
        resultCodeValue = null;
        flag = false;
        useHopByHopIdFromMessage = false;
        useEndToEndIdFromMessage = false;

    }

    @Override
    public Object clone() {

        try {
            // super.clone copies every header field and shares object references such as the
            // route; only the AVP list is copied next.
            MARBENwe clone = (MARBENwe) super.clone();

            // ArrayList.clone is shallow: adding or removing AVPs on the clone leaves this message
            // alone, but both lists hold the same AVP objects, so changing an AVP's value shows in
            // both.
            clone.avps = (ArrayList<DiameterAVP>) avps.clone();
            return clone;
        } catch (CloneNotSupportedException e) {

            if (LOGGER.isLoggable(Level.SEVERE)) {
                LOGGER.log(Level.SEVERE, STRINGS[33], new Object[]{STRINGS[32], e, e.getMessage()});
            }
            return this;
        }
    }

    public final void setTag(String tag) {
        this.tag = tag;
    }

    public final String getTag() {
        return tag;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public long getCommandCode() {
        return commandCode;
    }

    public String getCommandName() {
        return commandName;
    }

    public String getDestinationHostAVPValue() {
        // The cast expects the first AVP with this code to be an octet-string AVP; an AVP of any
        // other type with that code raises ClassCastException here.
        DiameterOctetStringAVP destinationHostAVP = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.DESTINATION_HOST);

        if (destinationHostAVP == null) {

            return null;

        } else {

            return destinationHostAVP.getStringValue();
        }
    }

    public String getDestinationRealmAVPValue() {
        DiameterOctetStringAVP dra = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.DESTINATION_REALM);
        if (dra == null) {
            return null;
        } else {
            return dra.getStringValue();
        }
    }

    public boolean getErrorBit() {
        return errorBit;
    }

    public String getOriginHostAVPValue() {
        DiameterOctetStringAVP originHost = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.ORIGIN_HOST);
        if (originHost == null) {
            return null;
        } else {
            return originHost.getStringValue();
        }
    }

    public boolean getProxiableBit() {
        return proxiableBit;
    }

    public boolean getRequestBit() {
        return requestBit;
    }

    /**
     * Alias of getResultCodeAVPValue: it returns the stored text, not the content of the
     * Result-Code AVP.
     */
    public String getResponseCodeAVPValue() {
        return this.getResultCodeAVPValue();
    }

    public int getResultCodeAVP() throws DiameterInvalidMessageException {
        DiameterAVP avp = findCode(DiameterDecoderImpl.RESULT_CODE);

        if (avp == null) {
            if (RESULT_LOGGER.isLoggable(Level.FINER)) {
                RESULT_LOGGER.log(Level.FINER, STRINGS[14], new Object[]{STRINGS[10], STRINGS[11]});
            }
            // A message with no Result-Code AVP cannot give an int result, so this is the only
            // outcome besides the two returns below.
            throw new DiameterInvalidMessageException(STRINGS[13]);
        }


        // The first Result-Code AVP is read as Integer32 when its instance type matches the table
        // entry, ignoring case; any other type is cast to Unsigned32 and narrowed to int, so for
        // example 4294967295 comes back as -1.
        if (avp.getInstanceType().equalsIgnoreCase(STRINGS[12])) {

            return ((DiameterInteger32AVP) avp).getValue();
        } else {

            return (int) ((DiameterUnsigned32AVP) avp).getValue();
        }
    }

    public String getResultCodeAVPValue() {
        return resultCodeValue;
    }

    public String getSessionIdAVPValue() {
        DiameterOctetStringAVP sidAVP = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.SESSION_ID);

        if (sidAVP == null) { //no session id AVP

            return null;

        } else {

            return sidAVP.getStringValue();
        }
    }

    public String getLastRouteRecordAVPValue() {
        // Route-Record AVPs are appended hop by hop, so the last one in list order is the one
        // returned.
        DiameterOctetStringAVP route = (DiameterOctetStringAVP) findLastCode(DiameterDecoderImpl.ROUTE_RECORD);

        if (route == null) {
            return null;
        } else {
            return route.getStringValue();
        }

    }

    /**
     * Builds a new list on each call with the top-level Proxy-Info AVPs in message order; changing
     * it does not change the message.
     */
    public ArrayList<DiameterAVP> getProxyInfoAVPs() {
        ArrayList<DiameterAVP> avps = new ArrayList<DiameterAVP>();

        for (int j = 0; j < this.size(); j++) {
            DiameterAVP avp = get(j);
            if (avp.getCode() == DiameterDecoderImpl.PROXY_INFO) {
                avps.add(avp);
            }
        }

        return avps;
    }

    public ArrayList<DiameterAVP> getRouteRecordAVPs() {
        ArrayList<DiameterAVP> avps = new ArrayList<DiameterAVP>();

        for (int j = 0; j < this.size(); j++) {
            DiameterAVP avp = get(j);
            if (avp.getCode() == DiameterDecoderImpl.ROUTE_RECORD) {
                avps.add(avp);
            }
        }
        return avps;
    }

    /**
     * Appends every entry in order; AVPs already in the message are not checked, so duplicates are
     * kept.
     */
    public void addAVPs(ArrayList<DiameterAVP> avps) {
        for (int j = 0; j < avps.size(); j++) {
            this.avps.add(avps.get(j));
        }
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setCommandCode(long commandCode) {
        this.commandCode = commandCode;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public void setDestinationHostAVPValue(String destinationHost) {
        DiameterOctetStringAVP dest = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.DESTINATION_HOST);

        // An existing Destination-Host AVP is left untouched and the argument is then not used;
        // the same holds for the realm and Origin setters below.
        if (dest == null) { // no destination-host
            DiameterOctetStringAVP destHost = new MARBENag(STRINGS[0], STRINGS[1], destinationHost);
            destHost.setCode(DiameterDecoderImpl.DESTINATION_HOST);
            destHost.setMBit(true);
            this.add(destHost);
        }
    }

    public void setDestinationRealmAVPValue(String destinationRealm) {

        DiameterOctetStringAVP dr = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.DESTINATION_REALM);

        if (dr == null) {
            DiameterOctetStringAVP destRealm = new MARBENag(STRINGS[8], STRINGS[1], destinationRealm);
            destRealm.setCode(DiameterDecoderImpl.DESTINATION_REALM);
            destRealm.setMBit(true);
            this.add(destRealm);
        }
    }

    public void setErrorBit(boolean errorBit) {
        this.errorBit = errorBit;
    }

    public void setOriginHostAVPValue(String originHost) {
        DiameterOctetStringAVP orgHost = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.ORIGIN_HOST);

        if (orgHost == null) {
            DiameterOctetStringAVP originHostAVP = new MARBENag(STRINGS[6], STRINGS[1], originHost);
            originHostAVP.setCode(DiameterDecoderImpl.ORIGIN_HOST);
            originHostAVP.setMBit(true);
            this.add(originHostAVP);
        }

    }

    public void setOriginRealmAVPValue(String originRealm) {
        DiameterOctetStringAVP orgRealm = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.ORIGIN_REALM);
        if (orgRealm == null) {
            DiameterOctetStringAVP originRealmAVP = new MARBENag(STRINGS[31], STRINGS[1], originRealm);
            originRealmAVP.setCode(DiameterDecoderImpl.ORIGIN_REALM);
            originRealmAVP.setMBit(true);
            this.add(originRealmAVP);
        }
    }

    public void setProxiableBit(boolean proxiableBit) {
        this.proxiableBit = proxiableBit;
    }

    public void setRequestBit(boolean requestBit) {
        this.requestBit = requestBit;
    }

    public void setResponseCodeAVPValue(String responseCode) {
        this.setResultCodeAVPValue(responseCode);
    }

    public void setResultCodeAVP(int resultCode) {
        DiameterAVP oldAVP = findCode(DiameterDecoderImpl.RESULT_CODE);
        // Only the first Result-Code AVP is looked at, and it is removed only when it is an
        // Integer32 or Unsigned32 AVP; the new AVP is then appended, so Result-Code moves to the
        // end of the list.
        if (oldAVP instanceof DiameterInteger32AVP || oldAVP instanceof DiameterUnsigned32AVP) {
            this.remove(oldAVP);
        }
        DiameterInteger32AVP rcAVP = new Integer32Avp(STRINGS[9], STRINGS[1], resultCode);
        rcAVP.setCode(DiameterDecoderImpl.RESULT_CODE);
        rcAVP.setMBit(true);
        this.add(rcAVP);
    }

    public void setResultCodeAVPValue(String resultCodeValue) {
        this.resultCodeValue = resultCodeValue;
    }

    public void setSessAVPCode(long avpCode) {
        sessAvpCode = avpCode;
    }

    public void setSessionIdAVPValue(String sessionId) {

        DiameterOctetStringAVP sessionIdAVP = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.SESSION_ID);

        // As with the other setters, a Session-Id AVP already present keeps its value.
        if (sessionIdAVP == null) {
            sessionIdAVP = new MARBENag(STRINGS[7], STRINGS[1], sessionId);
            sessionIdAVP.setMBit(true);
            sessionIdAVP.setCode(sessAvpCode > 0 ? sessAvpCode : DiameterDecoderImpl.SESSION_ID);
            // Index 0 puts Session-Id in front of all other AVPs, where RFC 6733 places it, right
            // after the header.
            this.add(0, sessionIdAVP);
        }

    }

    /**
     * Copies only header fields; AVPs, version, application name, tag, route and host stay as they
     * were. The cast means the source must be a MARBENwe, or a ClassCastException is thrown.
     */
    public void loadHeader(DiameterMessage message) {
        commandCode = message.getCommandCode();
        commandName = message.getCommandName();
        applicationId = ((MARBENwe) message).getApplicationId();
        hopByHopId = message.getHopbyHopId();
        endToEndId = message.getEndtoEndId();
        requestBit = message.getRequestBit();
        proxiableBit = message.getProxiableBit();
        errorBit = message.getErrorBit();
        transmitBit = message.isTransmitBitSet();
    }

    public void add(DiameterAVP avp) {
        avps.add(avp);
    }

    public void add(int index, DiameterAVP avp) {
        avps.add(index, avp);
    }

    /**
     * Each member of the set is appended on its own at the top level, not wrapped as one grouped
     * AVP.
     */
    public void addAVPSet(DiameterAVPSet avpSet) {
        for (int j = 0, len = avpSet.size(); j < len; j++) {

            avps.add(avpSet.get(j));
        }
    }

    public void addGroupedAVP(DiameterGroupedAVP groupedAVP) {
        avps.add(groupedAVP);
    }

    public void clear() {
        avps.clear();
    }

    public boolean contains(DiameterAVP diameterAVP) {
        return avps.contains(diameterAVP);
    }

    /*
     * The base AVPs that the accessors above read and write are addressed by their RFC 6733 codes (DiameterDecoderImpl): their
     * names are blank in this build, and a blank name would address any blank-named AVP.
     */
    public DiameterAVP findCode(long code) {
        ArrayList found = getAVP(code);
        return found.isEmpty() ? null : (DiameterAVP) found.get(0);
    }

    private DiameterAVP findLastCode(long code) {
        ArrayList found = getAVP(code);
        return found.isEmpty() ? null : (DiameterAVP) found.get(found.size() - 1);
    }

    /**
     * Returns the first top-level AVP whose name and vendor name both equal the arguments; AVPs
     * with a null name or vendor name are skipped, and a null argument never matches, since
     * equals(null) is false.
     */
    public DiameterAVP find(String name, String vendorName) {
        for (int j = 0; j < size(); j++) {
            DiameterAVP avp = get(j);
            if (avp != null) {
                if ((avp.getName() != null && avp.getVendorName() != null) && (avp.getName() != null && avp.getVendorName() != null) && avp.getName().equals(name) && avp.getVendorName().equals(vendorName)) {
                    return avp;
                }
            }
        }
        return null;
    }

    /**
     * Walks the whole list and keeps overwriting result, so the last match in list order wins;
     * null when none matches.
     */
    public DiameterAVP findLast(String name, String vendorName) {
        DiameterAVP result = null;

        for (int j = 0; j < size(); j++) {
            DiameterAVP avp = get(j);
            if (avp != null) {
                if ((avp.getName() != null && avp.getVendorName() != null) && (avp.getName() != null && avp.getVendorName() != null) && avp.getName().equals(name) && (avp.getVendorName()).equals(vendorName)) {
                    result = avp;
                }

            }
        }

        return result;


    }

    /**
     * The search starts just after the position indexOf gives for the reference AVP (its first
     * equal element), or at index 0 when it is null; for example, with matches at indexes 1 and 4,
     * passing the AVP at 1 returns the one at 4.
     */
    public DiameterAVP findNext(String name, String vendorName, DiameterAVP avp) {
        int ref = 0;
        if (avp != null) {
            ref = indexOf(avp);
            // A reference AVP not in this message ends the search at once with null rather than
            // searching from the start.
            if (ref < 0) {
                return null;
            }
            ref++;
        }
        DiameterAVP a;
        for (int j = ref; j < size(); j++) {
            a = get(j);

            if (a != null) {
                if ((a.getName() != null && a.getVendorName() != null) && (a.getName() != null && a.getVendorName() != null) && a.getName().equals(name) && a.getVendorName().equals(vendorName)) {
                    return a;
                }
            }
        }
        return null;
    }

    /**
     * Returns a new raw list of the top-level AVPs with this code, in list order; members inside
     * grouped AVPs are not searched.
     */
    public ArrayList getAVP(long avpCode) {
        ArrayList result = new ArrayList();
        for (int j = 0; j < this.size(); j++) {
            DiameterAVP avp = this.get(j);
            if (avp.getCode() == avpCode) {
                result.add(avp);
            }
        }

        return result;
    }

    public DiameterAVP get(int index) {
        return avps.get(index);
    }

    public String getOriginRealmAVPValue() {
        DiameterOctetStringAVP orgRealm = (DiameterOctetStringAVP) findCode(DiameterDecoderImpl.ORIGIN_REALM);
        if (orgRealm == null) {
            return null;
        } else {
            return orgRealm.getStringValue();
        }
    }

    public long getInbandSecurityIdAVPValue() {
        DiameterUnsigned32AVP inbandSecurityIdAVP = (DiameterUnsigned32AVP) findCode(DiameterDecoderImpl.INBAND_SECURITY_ID);
        // A missing Inband-Security-Id reads as 0, which looks the same to callers as an AVP
        // holding 0.
        if (inbandSecurityIdAVP == null) {
            return 0L;
        } else {
            return inbandSecurityIdAVP.getValue();
        }
    }

    public int indexOf(DiameterAVP diameterAVP) {
        return avps.indexOf(diameterAVP);
    }

    public boolean isEmpty() {
        return avps.isEmpty();
    }

    /**
     * Later AVPs shift down by one, so indexes taken before the call then point one place too far.
     */
    public void remove(int index) {
        avps.remove(index);
    }

    /**
     * Removes only the first element equal to the argument.
     */
    public void remove(DiameterAVP avp) {
        avps.remove(avp);
    }

    public void set(int index, DiameterAVP diameterAVP) {
        avps.set(index, diameterAVP);
    }

    public int size() {
        return avps.size();
    }

    public boolean isTransmitBitSet() {
        return transmitBit;
    }

    public void setTransmitBit(boolean transmitBit) {
        this.transmitBit = transmitBit;
    }

    public long getEndtoEndId() {
        return endToEndId;
    }

    public void setEndtoEndId(long endToEndId) {
        this.endToEndId = endToEndId;
    }

    public long getHopbyHopId() {
        return hopByHopId;
    }

    public void setHopbyHopId(long hopByHopId) {
        this.hopByHopId = hopByHopId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    // Renders the members of a grouped AVP, indented according to the nesting depth
    private String formatAVP(int depth, DiameterAVP diameterAVP) {

        // Callers pass only AVPs that are DiameterGroupedAVP instances; any other type would fail
        // this cast.
        DiameterGroupedAVP groupedAVP = (DiameterGroupedAVP) diameterAVP;
        String blank = STRINGS[3];
        StringBuffer buf = new StringBuffer(blank);
        StringBuffer s = new StringBuffer();
        int size = groupedAVP.size();

        // The indent is the leading entry plus depth + 1 units, so top-level members (depth 0) get
        // one unit and members two levels down get three.
        for (int j = 0; j < depth + 1; j++) {
            buf.append(STRINGS[4]);
        }

        // At INDENT_LIMIT the members are not printed; one marker line stands for the whole
        // subtree.
        if (depth >= INDENT_LIMIT) {
            s.append(buf);
            s.append(STRINGS[2]);
            return s.toString();
        }

        // An empty group prints a single marker line so that it still shows up under its parent.
        if (size <= 0) {
            s.append(buf);
            s.append(STRINGS[5]);
            return s.toString();
        }

        int limit = size;
        // For example, a group of 1500 members prints its first 1000 and then the same marker used
        // for the depth cut.
        if (size > MAX_ELEMENTS) {
            limit = MAX_ELEMENTS;
        }

        for (int c = 0; c < limit; c++) {
            s.append(buf);
            s.append(groupedAVP.get(c).toString());
            // A nested grouped AVP is printed as a line, then its own members one level deeper.
            if (groupedAVP.get(c) instanceof DiameterGroupedAVP) {
                s.append(formatAVP((depth + 1), groupedAVP.get(c)));
            }
        }

        if (limit != size) {
            s.append(STRINGS[2]);
        }

        return s.toString();
    }

    public String toString() {
        // Header fields come in a fixed order, each after its own table entry; a null application
        // or command name prints a placeholder entry instead.
        StringBuffer buf = new StringBuffer(STRINGS[25]);
        buf.append(this.getVersion());
        buf.append(STRINGS[28]);
        buf.append(this.getHopbyHopId());
        buf.append(STRINGS[19]);
        buf.append(this.getEndtoEndId());
        buf.append(STRINGS[16]);

        if (this.getApplicationName() == null) {
            buf.append(STRINGS[23]);
        } else {
            buf.append(this.getApplicationName());
        }

        buf.append(STRINGS[26]);

        if (this.getCommandName() == null) {
            buf.append(STRINGS[23]);
        } else {
            buf.append(this.getCommandName());
        }

        // The request bit picks one of two entries here and, when set, also appends a further
        // entry after the command code.
        if (this.requestBit) {
            buf.append(STRINGS[20]);
        } else {
            buf.append(STRINGS[27]);
        }

        buf.append(STRINGS[17]);
        buf.append(this.getCommandCode());

        if (this.requestBit == true) {
            buf.append(STRINGS[22]);
        }

        if (this.errorBit == true) {
            buf.append(STRINGS[24]);
        }

        if (this.proxiableBit == true) {
            buf.append(STRINGS[29]);
        }


        if (this.transmitBit == true) {
            buf.append(STRINGS[21]);
        }

        buf.append(STRINGS[26]);
        buf.append(this.getApplicationId());
        buf.append("");


        int s = avps.size();

        // Each top-level AVP goes on its own line after a newline and a fixed prefix, with grouped
        // AVPs expanded from depth 0.
        if (s > 0) {
            String blank = STRINGS[18];
            StringBuffer buffer = new StringBuffer("\n");
            buffer.append(blank);

            for (int i = 0; i < s; i++) {
                buf.append(buffer);
                buf.append(avps.get(i).toString());

                if (avps.get(i) instanceof DiameterGroupedAVP) {
                    buf.append(formatAVP(0, avps.get(i)));
                }
            }
        }
        return buf.toString();
    }

    /**
     * Returns the live list, not a copy: changes made through it change this message.
     */
    public List<DiameterAVP> getValue() {
        return avps;
    }

    public void setValue(List<DiameterAVP> value) {
        // Copies the entries into a new list, so later changes to the caller's list do not reach
        // the message, though the AVP objects are shared.
        ArrayList<DiameterAVP> temp = new ArrayList<DiameterAVP>();
        for (int j = 0; j < value.size(); j++) {
            temp.add(value.get(j));
        }
        avps = temp;
    }

    public void setRoute(DiameterRoute route) {
        this.route = route;
    }

    public DiameterRoute getRoute() {
        return this.route;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return this.host;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public void useHopByHopIdFromMessage(boolean b) {
        this.useHopByHopIdFromMessage = b;
    }

    public void useEndToEndIdFromMessage(boolean b) {
        this.useEndToEndIdFromMessage = b;
    }

    public boolean isUseHopByHopIdFromMessage() {
        return this.useHopByHopIdFromMessage;
    }

    public boolean isUseEndToEndIdFromMessage() {
        return this.useEndToEndIdFromMessage;
    }
    /**
     * Built once when the class is initialized; the code above reads it by index, so entries must
     * keep their order, and any change to an entry changes the text at every place that uses that
     * index.
     */
    private static final String[] STRINGS = {
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars("")), decode(toChars("")),
        decode(toChars("")), decode(toChars(""))
    };

    /**
     * Returns the string's own characters in a new array; a one-character string first has that
     * character XORed with 100, and decode then applies its key on top.
     */
    private static char[] toChars(String string) {
        char[] cs = string.toCharArray();
        if (cs.length == 1) {
            cs[0] ^= 100;
        }
        return cs;
    }

    // XOR-decodes an obfuscated string constant with a five-value repeating key
    private static String decode(char[] cs) {
        // Works in place on the array passed in; the key value depends only on position modulo 5,
        // and interning lets equal table entries share one String instance.
        for (int i = 0, n = cs.length; i < n; i++) {
            cs[i] ^= (i % 5 == 0 ? 26 : i % 5 == 1 ? 28 : i % 5 == 2 ? 88 : i % 5 == 3 ? 70 : 100);
        }
        return (new String(cs)).intern();


    }
}
