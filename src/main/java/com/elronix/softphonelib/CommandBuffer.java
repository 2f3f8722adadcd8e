package com.elronix.softphonelib;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * The queue of two-byte command frames from the UI to the engine. The UI thread and the intent
 * handlers write, the engine thread reads, in the order written.
 */
public class CommandBuffer {
	// Each frame is a type byte and a code byte, e.g. {'c', 16} for dial.
	private static final int FRAME_SIZE = 2;
	private static final int MAX_COMMANDS = 64;

	private final ArrayBlockingQueue<byte[]> commands = new ArrayBlockingQueue<byte[]>(MAX_COMMANDS);

	/**
	 * The buffer wraps the caller's array, so the frame is copied out before it is queued.
	 * Returns false, and drops the frame, when the queue is full.
	 */
	public boolean writeCommand(ByteBuffer bb) {
		byte[] cmd = new byte[FRAME_SIZE];
		bb.get(cmd);
		return commands.offer(cmd);
	}

	/**
	 * Returns the oldest frame, or null when nothing is waiting.
	 */
	public byte[] readCommand() {
		return commands.poll();
	}
}
