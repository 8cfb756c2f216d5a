package fr.lanrenix.diameter.ietf.baseacct;

import fr.lanrenix.diameter.DiameterEvent;
import fr.lanrenix.diameter.DiameterException;
import fr.lanrenix.diameter.DiameterListener;
import fr.lanrenix.diameter.DiameterProvider;

/**
 *         The {@link DiameterBaseAcctProvider} interface defines the Diameter Accounting
 *         extensions. It extends the {@link DiameterProvider} interface.
 */
public interface DiameterBaseAcctProvider extends DiameterProvider {

  /**
   * Constant value of the Diameter Accounting applications -- this corresponds to value
   * "10".
   */
  public static final int RFC_SRV_LESS = (int) 2 + (int) 8;
  /**
   * Constant value of the Diameter Accounting applications -- this corresponds to value
   * "9".
   */
  public static final int RFC_SRV_FULL = (int) 4 + (int) 5;
  /**
   * Constant value of the Diameter Accounting client-interface -- "8".
   */
  public static final int RFC_CL = 9 - 1;

  /**
   * Sets a listener with specific implementation of DiameterBaseAcct listener callbacks.
   * These callbacks include what needs to be done in case of incoming accounting requests
   * and answers.
   *
   * @param listener An object implementing the {@link DiameterBaseAcctListener}
   * interface.
   * @throws DiameterException
   */
  public void setDiameterBaseAcctListener(DiameterBaseAcctListener listener)
      throws DiameterException;

  /**
   * Sets the listener to which the events of this provider are forwarded.
   *
   * @param listener      The listener which will catch the events.
   * @throws DiameterException
   */
  public void setDiameterListener(DiameterListener listener)
      throws DiameterException;

  public void eventRaised(DiameterEvent e)
      throws DiameterException;

}
