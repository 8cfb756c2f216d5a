package fr.lanrenix.diameterimpl.core;

import java.io.Serializable;

public interface MARBENx extends Serializable {
	public String MARBENa();
	public void MARBENa(MARBENfe parent);
}
