package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

public class BaseHandler
  implements ProviderHandle
{
  protected String name;

  public BaseHandler(String pName)
  {
    this.name = pName;
  }

  public String getName()
  {
    return this.name;
  }

  public DiameterHA getDiameterHA()
  {
    return null;
  }

  public void setDiameterHA(DiameterHA pApplication)
  {
  }

  public boolean isHAEnabled()
  {
    return false;
  }

  public DiameterStackImpl getContext()
  {
    return ConnectionRegistry.getInstance().getHandler();
  }

  public void clear()
  {
  }

  public void update(MARBENx message)
  {
  }

  public void remove(MARBENx message)
  {
  }

  public void add(MARBENx message)
  {
  }

  public void flush()
  {
  }

  public void restore()
  {
  }
}
