package fr.lanrenix.diameter;

/**
 * Visitor of the typed AVPs.
 */
public interface DiameterAVPVisitor {

	public void visit(DiameterFloat32AVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterFloat64AVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterGenericAVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterGroupedAVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterInteger32AVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterInteger64AVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterOctetStringAVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterUnsigned32AVP avp, Object argument) throws DiameterInvalidMessageException;

	public void visit(DiameterUnsigned64AVP avp, Object argument) throws DiameterInvalidMessageException;
}
