/*
 * Default ProviderHandle identified by a name. HA is always reported as disabled: setDiameterHA
 * ignores its argument, so getDiameterHA stays null. The add, update, remove, clear, flush and
 * restore hooks do nothing.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

public class BaseHandler
  implements ProviderHandle
{
  protected String name;

  public BaseHandler(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return this.name;
  }

  public DiameterHA getDiameterHA()
  {
    return null;
  }

  public void setDiameterHA(DiameterHA ha)
  {
  }

  public boolean isHAEnabled()
  {
    return false;
  }

  public DiameterStackImpl getContext()
  {
    // Looked up on every call rather than cached, so it returns whatever handler the registry
    // holds at that moment.
    return ConnectionRegistry.getInstance().getHandler();
  }

  public void clear()
  {
  }

  public void update(MARBENx object)
  {
  }

  public void remove(MARBENx object)
  {
  }

  public void add(MARBENx object)
  {
  }

  public void flush()
  {
  }

  public void restore()
  {
  }
}
