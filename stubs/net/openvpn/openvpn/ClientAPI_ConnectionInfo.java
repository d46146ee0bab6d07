/*
 * Stand-in for the OpenVPN core library's connection-info type, which can't be had here.
 * Plain holder: ClientAPI_OpenVPNClient fills the fields; every getter returns "" when unset.
 */
package net.openvpn.openvpn;

public class ClientAPI_ConnectionInfo {
    String vpnIp4 = "";
    String vpnIp6 = "";
    String user = "";
    String clientIp = "";
    String serverHost = "";
    String serverIp = "";
    String serverPort = "";
    String serverProto = "";

    public ClientAPI_ConnectionInfo() {
    }

    public String getVpnIp4() {
        return vpnIp4;
    }

    public String getVpnIp6() {
        return vpnIp6;
    }

    public String getUser() {
        return user;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getServerHost() {
        return serverHost;
    }

    public String getServerIp() {
        return serverIp;
    }

    public String getServerPort() {
        return serverPort;
    }

    public String getServerProto() {
        return serverProto;
    }
}
