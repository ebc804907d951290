package it.zenvetec.smartm3.jsapi.server.ssconnector;

import java.nio.channels.SelectionKey;

/**
 * Interface for a class that wants to receive event about a selectable
 * communication channel.
 */
public interface IChannelEventHandler
{
    /**
     * Analyze bytes received from a selectable channel
     *
     * @param key
     * @param msg
     */
    void receive(SelectionKey key, byte[] msg);
    /**
     * Called when the channel ends
     *
     * @param key
     */
    void channelEnded(SelectionKey key);
}
