package com.talnolio.broker.protocol.model;

/**
 * What the broker says of itself when an agent registers.
 */
public class BrokerInfo {

    private final boolean licensed;
    private final String licenseStatusMessage;

    public BrokerInfo(boolean licensed, String licenseStatusMessage) {
        this.licensed = licensed;
        this.licenseStatusMessage = licenseStatusMessage;
    }

    public boolean isLicensed() {
        return licensed;
    }

    public String getLicenseStatusMessage() {
        return licenseStatusMessage;
    }
}
