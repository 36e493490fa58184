package com.cyroren.withbaby.pushtotalk;

import java.io.IOException;
import java.net.InetAddress;

/**
 * An interface that represents a stream.
 */
public interface Stream
{

	/**
	 * Instantiates and configures the objects needed to stream the media on this interface.
	 */
	public abstract void prepare() throws IllegalStateException, IOException;

	/** Starts the stream. */
	public void start() throws IllegalStateException;

	/** Stops the stream. */
	public abstract void stop();

	/**
	 * Returns the SSRC of the stream.
	 * 
	 * @return Returns the SSRC of the stream
	 */
	public abstract int getSSRC();

	/** Returns wether the streaming is started or not. */
	public abstract boolean isStreaming();

	/** Releases the stream. */
	public void release();

	/**
	 * Returns the port of the remote peer the video/audio is streamed to.
	 * 
	 * @return The port of the remote peer
	 */
	public int getDestinationPort();

	/**
	 * Returns the local port the video/audio is streamed to.
	 * 
	 * @return The local port
	 */
	public int getLocalPort();

	/**
	 * Updates the destination of the stream.
	 * 
	 * @param destination
	 *            The destination address
	 * @param destinationPort
	 *            The destination port
	 */
	public void setDestination(InetAddress destination, int destinationPort);

	/**
	 * Generates a session descriptor for this stream
	 * 
	 * @return An SDP description of the stream
	 */
	public String generateSessionDescriptor() throws IllegalStateException, IOException;

}
