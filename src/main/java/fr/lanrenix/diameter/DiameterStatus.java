package fr.lanrenix.diameter;

/**
 * Result of a stack operation.
 */
public enum DiameterStatus {
	ok, rtAlreadyExists, rtNoRouteFound, internalError, peerMessageDiscarded, acctEventAnalysisFail,
	acctMandatoryAvpNotFoundError, acctInvalidAvpValueError, acctInvalidMessage, acctRejectInvalidCmdMsg,
	acctDontForwardInvalidCmdMsg
}
