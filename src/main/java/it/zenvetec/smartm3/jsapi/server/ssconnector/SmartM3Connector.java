package it.zenvetec.smartm3.jsapi.server.ssconnector;

import it.zenvetec.smartm3.jsapi.server.util.IConverter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * Connects to Smart M3 by creating a standard Socket Channel and sends
 * messages by writing the bytes of the converted message on the socket
 * channel.
 */
public class SmartM3Connector implements ISmartM3Connector
{
    private SocketChannel channel;
    private String host;
    private int port;
    private IConverter converter;

    /**
     * Creates a new instance of SmartM3Connector
     * 
     * @param host
     * @param port
     * @param converter
     */
    public SmartM3Connector(String host, int port, IConverter converter)
    {
        this.host = host;
        this.port = port;
        this.converter = converter;
    }

    @Override
    public SocketChannel connect() throws UnknownHostException, IOException
    {
        // connect
        this.channel = SocketChannel.open();
        // The connect runs in blocking mode so that it completes before the switch to
        // non-blocking. Selector registration requires a non-blocking channel.
        this.channel.connect(new InetSocketAddress(InetAddress.getByName(host), port));
        this.channel.socket().setKeepAlive(true);
        this.channel.configureBlocking(false);

        return this.channel;
    }

    @Override
    public void sendMsg(byte[] msg) throws IOException
    {
        // convert the message
        String newMsg = converter.convert(new String(msg));
        
        // A null result from the converter means the message is dropped without being sent.
        if(newMsg != null){
            // send the message: the non-blocking channel may take only a part at a time
            ByteBuffer bytes = ByteBuffer.wrap(newMsg.getBytes());
            while (bytes.hasRemaining()) {
                this.channel.write(bytes);
            }
        }
    }

    @Override
    public void disconnect() throws IOException
    {
        this.channel.close();
    }

    @Override
    public boolean isConnected()
    {
        return this.channel.isConnected();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Equality and hash are those of the channel, so hashCode needs connect() to have been
        // called.
        return this.channel.equals(obj);
    }

    @Override
    public int hashCode()
    {
        return this.channel.hashCode();
    }

}
