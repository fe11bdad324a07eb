package app.gateway.hue;

import app.control.Network2;

import veldenia.ambi.gateway.hue.HueConnector;

/**
 * A Philips Hue bridge on the local network, found by HueConnector. baseUrl ends with a slash, so
 * API paths are appended as they are ("api/<user>/lights"). The bridge is paired when a network
 * holds its MAC (hueMAC) and a user name that the bridge issued (hueUsername); network is then
 * that network.
 */
public class HueGateway {
    public final HueConnector connector;
    public final String mac;
    public final String baseUrl;
    /** The bridge's own name, from its configuration; the MAC until that has been read. */
    public String name;
    public GatewayState state = GatewayState.GatewayResolving;
    public Network2 network;
    /** Set once UI has offered this unpaired bridge, so it is offered only once. */
    public boolean notified;
    /** Lights that the bridge reported unreachable at the last read; the row shows an alert while positive. */
    public int alerts;
    /** Failed reads of the bridge's configuration in a row, and the error of the last one. */
    public int failCount;
    public String lastError;
    /**
     * "/lights" when the bridge lists its lights under api/<user>/lights; "" when they are read from
     * the whole state under api/<user> (its "lights" member).
     */
    public String path = "";

    public HueGateway(HueConnector connector, String mac, String baseUrl) {
        this.connector = connector;
        this.mac = mac;
        this.baseUrl = baseUrl;
        this.name = mac;
    }

    @Override
    public String toString() {
        return "HueGateway(mac=" + mac + ", url=" + baseUrl + ", name=" + name + ", state=" + state
                + ", network=" + (network != null ? network.name : null) + ", fails=" + failCount + ")";
    }
}
