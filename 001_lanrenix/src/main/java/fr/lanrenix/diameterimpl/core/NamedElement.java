package fr.lanrenix.diameterimpl.core;

import java.io.Serializable;

public interface NamedElement extends Serializable {
	public String getName();
	public void setParent(MARBENfe parent);
}
