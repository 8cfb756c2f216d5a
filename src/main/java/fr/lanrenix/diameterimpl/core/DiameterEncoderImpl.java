package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterAVPVisitor;
import fr.lanrenix.diameter.DiameterEncode;
import fr.lanrenix.diameter.DiameterFloat32AVP;
import fr.lanrenix.diameter.DiameterFloat64AVP;
import fr.lanrenix.diameter.DiameterGenericAVP;
import fr.lanrenix.diameter.DiameterGroupedAVP;
import fr.lanrenix.diameter.DiameterInteger32AVP;
import fr.lanrenix.diameter.DiameterInteger64AVP;
import fr.lanrenix.diameter.DiameterInvalidMessageException;
import fr.lanrenix.diameter.DiameterMessage;
import fr.lanrenix.diameter.DiameterOctetStringAVP;
import fr.lanrenix.diameter.DiameterUnsigned32AVP;
import fr.lanrenix.diameter.DiameterUnsigned64AVP;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DiameterEncoderImpl implements DiameterEncode, DiameterAVPVisitor {

    private DiameterDictionaryImpl dictionary;
    private static int vendorId;
    private boolean vendorIdLoaded;

    private static Logger warnLog;
    private static Logger log;

    public DiameterEncoderImpl() {
        vendorIdLoaded = false;
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, STRINGS[4], STRINGS[22]);
        }
        dictionary = new DiameterDictionaryImpl();
        if (!vendorIdLoaded) {
            vendorIdLoaded = true;
            vendorId = dictionary.findVendorId(STRINGS[14]);
        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, STRINGS[1], STRINGS[22]);
        }
    }

    /**
     * Initialize the encoder with a given dictionary, replacing the default dictionary.
     * @param dict The DiameterDictionaryImpl to use with the encoder
     */
    public DiameterEncoderImpl(DiameterDictionaryImpl dict) {
        vendorIdLoaded = false;
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, STRINGS[4], STRINGS[22]);
        }

        log.log(Level.FINE, STRINGS[21]);
        dictionary = dict;

        if (!vendorIdLoaded) {
            vendorIdLoaded = true;
            vendorId = dictionary.findVendorId(STRINGS[14]);
        }

        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, STRINGS[1], STRINGS[22]);
        }

    }

    /**
     * Returns the DiameterDictionaryImpl used to encode the MARBENwe messages.
     * @return the DiameterDictionaryImpl
     */
    public DiameterDictionaryImpl getDictionary() {
        if (log.isLoggable(Level.FINE)) {
            log.log(Level.FINE, STRINGS[24], STRINGS[23]);
        }
        return dictionary;
    }

    public byte[] encode(DiameterMessage dMsg) throws DiameterInvalidMessageException {

        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[28] + dMsg + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[33]);
            }
        }

        PacketBuffer message = new PacketBuffer();
        MARBENwe msg = (MARBENwe) dMsg;
        int version = 1;
        int appId = 0;
        long commandCode;
        byte flags = 0;

        try {
            appId = (int) msg.getApplicationId();
            if (appId == 0) {
                if (null != msg.getApplicationName()) { // set the appId from the name
                    appId = dictionary.findApplicationId(msg.getApplicationName());
                    if (appId == -1 && !dictionary.isKnownApplication(msg.getApplicationName())) {
                        throw new DiameterInvalidMessageException(STRINGS[30] + msg.getApplicationName()); // unknown name
                    }
                }
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, STRINGS[11], new Object[]{e, e.getMessage(), STRINGS[34], STRINGS[33]});
                log.log(Level.FINER, STRINGS[20], new Object[]{STRINGS[33], STRINGS[10]});
            }

            throw new DiameterInvalidMessageException(STRINGS[30] + msg.getApplicationName());
        }

        try {
            commandCode = msg.getCommandCode();
            if (commandCode == 0) { // set the code from the name
                commandCode = dictionary.findCommandCode(appId, msg.getCommandName());
                if (commandCode == -1) {
                    throw new DiameterInvalidMessageException(STRINGS[35] + msg.getCommandName()); // unknown name
                }
            }
        } catch (Exception e) {
            if (log.isLoggable(Level.FINER)) {
                log.log(Level.FINER, STRINGS[11], new Object[]{e, e.getMessage(), STRINGS[29], STRINGS[33]});
                log.log(Level.FINER, STRINGS[20], new Object[]{STRINGS[33], STRINGS[10]});
            }

            throw new DiameterInvalidMessageException(STRINGS[35] + msg.getCommandName());
        }

        if (dictionary.hasZeroApplicationIdCommand()) {
            if (appId == this.dictionary.getZeroApplicationIdApplication()) { // check if the appId matches the one in the dictionary
                if (commandCode == this.dictionary.getZeroApplicationIdCommandCode()) { // and the command code too
                    if (log.isLoggable(Level.FINER)) {
                        log.log(Level.FINER, STRINGS[32], Integer.valueOf(appId));
                    }
                    // such a command is sent with a zero application id
                    appId = 0;
                }
            }
        }

        // start encoding the header
        message.append(version, 1); // should be 1 encoded in 1 byte = 0x01
        // message length encoded in 3 bytes, filled in once all the AVPs are encoded
        message.append(0L, 3);

        if (msg.getRequestBit()) { // set the R (request) bit if needed
            flags |= 0x80;
        }
        if (msg.getProxiableBit()) { // set the P (proxiable) bit if needed
            flags |= 0x40;
        }
        if (msg.getErrorBit()) { // set the E (error) bit if needed
            flags |= 0x20;
        }
        if (msg.isTransmitBitSet()) { // set the T (retransmitted) bit if needed
            flags |= 0x10;
        }

        message.append(flags, 1);
        message.append(commandCode, 3);

        message.append(appId, 4); // application-id encoded in 4 bytes
        message.append(msg.getHopbyHopId(), 4); // hop by hop id
        message.append(msg.getEndtoEndId(), 4); // end to end id

        String resultCodeAVPValue = msg.getResultCodeAVPValue();
        if (resultCodeAVPValue != null) {
            try {
                // find the value code in the dictionary that matches the result code name
                int resultCodeAVPValueCode = dictionary.findReturnCode(vendorId, resultCodeAVPValue);
                if (resultCodeAVPValueCode == -1) {
                    throw new DiameterInvalidMessageException(resultCodeAVPValue); // unknown name
                }
                // replaces the Result-Code AVP (268) already in the message
                msg.setResultCodeAVP(resultCodeAVPValueCode);
            } catch (Exception ex) {
                if (warnLog.isLoggable(Level.WARNING)) {
                    warnLog.log(Level.WARNING, STRINGS[3], new Object[]{STRINGS[33], ex, ex.getMessage()});
                }

                throw new DiameterInvalidMessageException(resultCodeAVPValue);
            }
        }

        // recursively fill the content of the message which may be embedded with grouped AVPs
        for (int i = 0; i < msg.size(); i++) {
            msg.get(i).accept(this, message);
        }
        // and finally, change the 3 bytes for the total message length at offset 1 in header
        message.writeAt(1, new PacketBuffer(message.length(), 3));

        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[31], new Object[]{STRINGS[33], message});
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[1], STRINGS[33]);
            }
        }
        return message.toByteArray();
    }

    /**
     * Encode a grouped AVP into the given buffer.
     * @param avp the AVP to encode
     * @param current the PacketBuffer the AVP should be added to
     * @return the content of the buffer once the AVP is added
     */
    public byte[] encodeGroupedAVP(MARBENxf avp, PacketBuffer current) {
        long code = avp.MARBENc;
        long vId = avp.MARBENd;
        int startIndex = current.length();

        if (code == 0 && vId == 0) {
            // check if a Vendor ID is specified
            if (avp.MARBENf) {
                try {
                    vId = dictionary.findVendorId(avp.getVendorName());
                } catch (Exception e) {
                    if (log.isLoggable(Level.FINE)) {
                        log.log(Level.FINE, STRINGS[11], new Object[]{e, e.getMessage(), STRINGS[39], STRINGS[40]});
                        log.log(Level.FINEST, STRINGS[20], new Object[]{STRINGS[37], STRINGS[10]});
                    }

                    try {
                        throw new DiameterInvalidMessageException(STRINGS[8] + avp.getVendorName());
                    } catch (DiameterInvalidMessageException exc) {
                        if (log.isLoggable(Level.FINEST)) {
                            log.log(Level.FINEST, STRINGS[38], new Object[]{STRINGS[37], e, e.getMessage()});
                        }
                    }
                }
            }

            try {
                code = dictionary.findAVPCode(vId, avp.getName());
            } catch (Exception e) {
                if (log.isLoggable(Level.FINE)) {
                    log.log(Level.FINE, STRINGS[11], new Object[]{e, e.getMessage(), STRINGS[36], STRINGS[40]});
                    log.log(Level.FINEST, STRINGS[20], new Object[]{STRINGS[40], STRINGS[10]});
                }

                try {
                    throw new DiameterInvalidMessageException(STRINGS[17] + avp.getName() + STRINGS[5] + avp.getVendorName());
                } catch (DiameterInvalidMessageException exc) {
                    if (log.isLoggable(Level.FINEST)) {
                        log.log(Level.FINEST, STRINGS[38], new Object[]{STRINGS[37], e, e.getMessage()});
                    }
                }
            }
        }

        // encode the AVP's code in 4 bytes
        current.append(code, 4);

        // don't know AVP length now. Set it a 0
        int lengthIndex = current.length();
        current.append(0L, 4);

        // encode the Vendor ID only if V bit set, right after the length
        boolean vBit = avp.MARBENf && vId != 0;
        if (vBit) {
            current.append(vId, 4);
        }

        // add encoded grouped AVPs
        for (int i = 0; i < avp.size(); i++) {
            try {
                avp.get(i).accept(this, current);
            } catch (DiameterInvalidMessageException exc2) {
                if (log.isLoggable(Level.FINEST)) {
                    log.log(Level.FINEST, STRINGS[38], new Object[]{STRINGS[37], exc2, exc2.getMessage()});
                }
            }
        }
        int length = current.length() - startIndex;

        if (vBit) { // V bit
            length |= 0x80000000;
        }
        if (avp.MARBENg) { // M bit
            length |= 0x40000000;
        }
        if (avp.MARBENe) { // P bit
            length |= 0x20000000;
        }
        // replace the length placeholder by the flags and the length
        current.writeAt(lengthIndex, new PacketBuffer(length, 4));

        // pad with zeroes up to a multiple of 4 bytes
        while (current.length() % 4 != 0) {
            current.append(0L, 1);
        }

        // update the 3 bytes of the total length at offset 1
        current.writeAt(1, new PacketBuffer(current.length(), 3));
        return current.toByteArray();
    }

    /**
     * Writes the header of an AVP: its code, a placeholder for the length and, if needed, the Vendor ID.
     * Code and Vendor ID are looked up in the dictionary through the names when both are 0.
     * @param avp the AVP to encode
     * @param currentIoBuffer the PacketBuffer the AVP should be added to
     * @return the index of the length field in the PacketBuffer
     * @throws DiameterInvalidMessageException in case of invalid AVP field
     */
    private int writeAVPHeader(MARBENtf avp, PacketBuffer currentIoBuffer) throws DiameterInvalidMessageException {

        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[18] + avp + "");
            log.log(Level.FINER, STRINGS[12], STRINGS[16] + avp.getCode() + STRINGS[13] + avp.getVendorId() + STRINGS[15] + avp.getVBit() + STRINGS[9] + avp.getMBit() + STRINGS[6] + avp.getPBit() + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[19]);
            }
        }

        long code = avp.MARBENc;
        long vId = avp.MARBENd;

        // no code and no Vendor ID given: look them up in the dictionary through the names
        if (code == 0 && vId == 0) {

            // check if a Vendor ID is specified
            if (avp.MARBENf) {
                if (avp.getVendorName().equals(STRINGS[14])) {
                    vId = 0;
                    avp.MARBENf = false; // not need to specify a VendorID
                } else {
                    try {
                        vId = dictionary.findVendorId(avp.getVendorName());
                        if (vId == -1) {
                            throw new DiameterInvalidMessageException(STRINGS[8] + avp.getVendorName()); // unknown name
                        }
                    } catch (Exception e) {
                        if (log.isLoggable(Level.FINER)) {
                            log.log(Level.FINER, STRINGS[11], new Object[]{e, e.getMessage(), STRINGS[7], STRINGS[19]});
                            log.log(Level.FINER, STRINGS[20], new Object[]{STRINGS[19], STRINGS[10]});
                        }

                        throw new DiameterInvalidMessageException(STRINGS[8] + avp.getVendorName());
                    }
                }
            }

            try { // now get the AVPCode for the givenName and vendorID
                code = dictionary.findAVPCode(vId, avp.getName());
                if (code == -1) {
                    throw new DiameterInvalidMessageException(STRINGS[17] + avp.getName() + STRINGS[5] + avp.getVendorName()); // unknown name
                }
            } catch (Exception e) {
                if (log.isLoggable(Level.FINER)) {
                    log.log(Level.FINER, STRINGS[11], new Object[]{e, e.getMessage(), STRINGS[7], STRINGS[19]});
                    log.log(Level.FINER, STRINGS[20], new Object[]{STRINGS[19], STRINGS[10]});
                }

                throw new DiameterInvalidMessageException(STRINGS[17] + avp.getName() + STRINGS[5] + avp.getVendorName());
            }
        }

        // no Vendor ID: the V bit is cleared, otherwise the Vendor ID is kept in the AVP
        if (vId == 0) {
            avp.MARBENf = false;
        } else {
            avp.MARBENd = vId;
        }

        // now we can encode the AVP's code in 4 bytes
        currentIoBuffer.append(code, 4);

        // don't know AVP length now. Set it a 0
        int lengthIndex = currentIoBuffer.length();
        currentIoBuffer.append(0L, 4);

        // check again if a Vendor ID is specified, the V bit may have been cleared above
        if (avp.MARBENf) {
            if (vId != 0) {
                currentIoBuffer.append(vId, 4);
            }
        }

        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[19]);
        }
        return lengthIndex;
    }

    /**
     * Completes an AVP once its value is encoded: writes the flags and the length
     * at the length field and pads the PacketBuffer up to a multiple of 4 bytes.
     * The padding is not counted in the length.
     *
     * @param avp the encoded AVP
     * @param currentIoBuffer the PacketBuffer the AVP was added to
     * @param startIndex the index at which the AVP starts in the PacketBuffer
     * @param lengthIndex the index of the AVP header's length field in the PacketBuffer
     * @throws DiameterInvalidMessageException in case of invalid AVP field
     */
    private void writeAVPLengthAndFlags(MARBENtf avp, PacketBuffer currentIoBuffer, int startIndex, int lengthIndex) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[26] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[25]);
            }
        }

        int length = currentIoBuffer.length() - startIndex;

        // V bit only when a Vendor ID is set
        if (avp.MARBENf) {
            if (avp.MARBENd != 0) {
                length |= 0x80000000;
            }
        }
        if (avp.MARBENg) { // M bit
            length |= 0x40000000;
        }
        if (avp.MARBENe) { // P bit
            length |= 0x20000000;
        }

        // replace the length placeholder by the flags and the length
        currentIoBuffer.writeAt(lengthIndex, new PacketBuffer(length, 4));

        // pad with zeroes up to a multiple of 4 bytes
        while (currentIoBuffer.length() % 4 != 0) {
            currentIoBuffer.append(0L, 1);
        }

        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[25]);
        }
    }

    public void visit(DiameterFloat32AVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bs);
            os.writeFloat(avp.getValue());
            messageBuffer.appendBytes(bs.toByteArray());
        } catch (IOException e) {
            if (warnLog.isLoggable(Level.WARNING)) {
                warnLog.log(Level.WARNING, STRINGS[3], new Object[]{STRINGS[2], e, e.getMessage()});
            }
        }

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterFloat64AVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        try {
            ByteArrayOutputStream bs = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bs);
            os.writeDouble(avp.getValue());
            messageBuffer.appendBytes(bs.toByteArray());
        } catch (IOException e) {
            if (warnLog.isLoggable(Level.WARNING)) {
                warnLog.log(Level.WARNING, STRINGS[3], new Object[]{STRINGS[2], e, e.getMessage()});
            }
        }

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterGenericAVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        messageBuffer.appendBytes(avp.getValue());

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterGroupedAVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        for (int i = 0; i < avp.size(); i++) {
            avp.get(i).accept(this, messageBuffer);
        }

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterInteger32AVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        messageBuffer.append(avp.getValue(), 4);

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterInteger64AVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        messageBuffer.append(avp.getValue(), 8);

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterOctetStringAVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        messageBuffer.appendBytes(avp.getValue());

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterUnsigned32AVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        messageBuffer.append(avp.getValue(), 4);

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }

    public void visit(DiameterUnsigned64AVP avp, Object buffer) throws DiameterInvalidMessageException {
        if (log.isLoggable(Level.FINER)) {
            log.log(Level.FINER, STRINGS[4], STRINGS[0] + avp + "");
        } else {
            if (log.isLoggable(Level.FINE)) {
                log.log(Level.FINE, STRINGS[4], STRINGS[2]);
            }
        }

        PacketBuffer messageBuffer = (PacketBuffer) buffer;
        int startIndex = messageBuffer.length();

        int valueStartIndex = writeAVPHeader((MARBENtf) avp, messageBuffer);

        // now we can encode
        messageBuffer.append(avp.getValue().longValue(), 8);

        writeAVPLengthAndFlags((MARBENtf) avp, messageBuffer, startIndex, valueStartIndex);
        if(log.isLoggable(Level.FINE)){
            log.log(Level.FINE, STRINGS[1], STRINGS[2]);
        }
    }
    private final static String[] STRINGS = new String[]{
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""), decodeString(""), decodeString(""), decodeString(""), decodeString(""),
        decodeString(""),
    };

    static {
        warnLog = Logger.getLogger(decodeString(""));
        log = GatedLogger.getLogger(decodeString(""));
    }

    private static String decodeString(String encoded) {
        int i = 0;
        char[] chars = toChars(encoded);
        int length = chars.length;
        for (; length > i; i++) {
            chars[i] ^= "LF\nsx".charAt(i % 5);
        }
        return fromChars(chars);
    }

    private static char[] toChars(String s) {
        char[] pc = s.toCharArray();
        if (pc.length == 1) {
            pc[0] ^= 120;
        }
        return pc;
    }

    private static String fromChars(char[] pc) {
        return (new String(pc)).intern();
    }
}
