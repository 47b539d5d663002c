/*
 * A plain holder for one discovery result, filled through either constructor and read through
 * getters; port and verificationType have no getters. applyWizardConfiguration rejects a device
 * whose address is empty, which is how the no-argument constructor leaves it.
 */
package org.linphone.videoentry;

/**
 * A server found on the LAN by the auto-configuration wizard: its service name, the address its
 * HTTP interface answers on, the service port and the board and verification types from its TXT
 * record.
 */
public class DiscoveredDevice {

    private String name;
    private String address;
    private Integer port;
    private Integer boardType;
    private Integer verificationType;

    /**
     * Empty device: blank name and address, port 0, and -1 (unknown) for both types.
     */
    public DiscoveredDevice() {
        this.name = "";
        this.address = "";
        this.port = 0;
        this.boardType = -1;
        this.verificationType = -1;
    }

    /**
     * Values are stored as given. The boxed Integers can be null here, unlike the -1 the
     * no-argument constructor uses for unknown types.
     */
    public DiscoveredDevice(String name, String address, Integer port, Integer boardType,
                      Integer verificationType) {
        this.name = name;
        this.address = address;
        this.port = port;
        this.boardType = boardType;
        this.verificationType = verificationType;
    }

    /**
     * Returns only the name, so list widgets display the name.
     */
    @Override
    public String toString() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Integer getBoardType() {
        return boardType;
    }

    public String getName() {
        return name;
    }

}
