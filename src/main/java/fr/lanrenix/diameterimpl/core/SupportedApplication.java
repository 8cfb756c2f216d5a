/*
 * Holds the name, application id, vendor id and type of one supported application; all four are
 * set only by the constructor, as no setters exist.
 */
package fr.lanrenix.diameterimpl.core;

import fr.lanrenix.diameter.DiameterSupportedApplication;

import java.io.Serializable;

/**
 * Holds the name, application id, vendor id and type of a supported application.
 */
public class SupportedApplication implements DiameterSupportedApplication, Serializable {
    /**
     * Fixed so serialized forms stay compatible across recompilation.
     */
    private static final long serialVersionUID = -1033694613730676713L;

    private long applicationId;
    private String applicationName;
    private long vendorId;
    private DiameterSupportedApplication.ApplicationType type;

    /**
     * Parameter order is name, application id, vendor id, type; both ids are long, so swapping
     * them still compiles.
     */
    public SupportedApplication(String applicationName, long applicationId, long vendorId, DiameterSupportedApplication.ApplicationType type) {
        this.applicationName = applicationName;
        this.applicationId = applicationId;
        this.vendorId = vendorId;
        this.type = type;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getApplicationName() {
        return this.applicationName;
    }

    public long getVendorId() {
        return vendorId;
    }

    public DiameterSupportedApplication.ApplicationType getType() {
        return type;
    }


}
