package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterHA;

public class MARBENlc
  implements MARBENfe
{
  protected String name;

  public MARBENlc(String pName)
  {
    this.name = pName;
  }

  public String MARBENd()
  {
    return this.name;
  }

  public DiameterHA MARBENe()
  {
    return null;
  }

  public void MARBENa(DiameterHA pApplication)
  {
  }

  public boolean MARBENg()
  {
    return false;
  }

  public MARBENqc MARBENf()
  {
    return MARBENoh.MARBENb().MARBENe();
  }

  public void MARBENb()
  {
  }

  public void MARBENb(MARBENx message)
  {
  }

  public void MARBENc(MARBENx message)
  {
  }

  public void MARBENa(MARBENx message)
  {
  }

  public void MARBENc()
  {
  }

  public void MARBENa()
  {
  }
}
