package fr.lanrenix.diameter.ietf.baseacct;

import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterMessageEvent;

/**
 *         <p/>
 *         Listener receiving the accounting requests and answers handled by a
 *         {@link fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctProvider}.
 *         <p/>
 *         The {@link DiameterBaseAcctListener} can be set on the provider using
 *         {@link fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctProvider#setDiameterBaseAcctListener}.
 */

public interface DiameterBaseAcctListener extends DiameterListener {

  /**
   * The {@link fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctProvider} implementation
   * calls this method upon reception of an accounting request.
   *
   * @param e The event carrying the received request.
   */
  public void accountingRequestReceived(String acctSessionId, String destHost, int acctType, String destRealm, DiameterMessageEvent e);

  /**
   * The {@link fr.lanrenix.diameter.ietf.baseacct.DiameterBaseAcctProvider} implementation
   * calls this method upon reception of an accounting answer.
   *
   * @param e The event carrying the received answer.
   */
  public void accountingAnswerReceived(String acctSessionId, String destHost, int acctType, String destRealm, DiameterMessageEvent e);

}
