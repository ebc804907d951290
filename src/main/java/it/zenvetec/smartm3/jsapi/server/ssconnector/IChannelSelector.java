package it.zenvetec.smartm3.jsapi.server.ssconnector;

import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;

/**
 * Interface of a generic thread that manages RECEIVING communication on a
 * different channel (task that can be performed by a java.nio.Selector).
 */
public interface IChannelSelector
{
    /**
     * Add an handler for the channel
     *
     * @param handler
     */
    void addHandler(IChannelEventHandler handler);
    /**
     * Add a channel to the Selector
     *
     * @param channel
     * @return the selection key of the registered channel
     * @throws ClosedChannelException
     */
    SelectionKey addChannel(SelectableChannel channel) throws ClosedChannelException;
}
