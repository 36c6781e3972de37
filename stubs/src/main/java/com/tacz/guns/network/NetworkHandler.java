// Stand-in for the host's com.tacz.guns.network.NetworkHandler, not the real class.
package com.tacz.guns.network;

public class NetworkHandler {
}
