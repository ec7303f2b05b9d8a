/*
 * Reads the recorder's statistics counters straight out of a native ByteBuffer at fixed byte
 * offsets, each getter doing a fresh absolute read with nothing cached, so values reflect whatever
 * the buffer holds at call time.
 */
package oracle.jrockit.jfr;

import java.nio.ByteBuffer;

class NativeJFRStats implements JFRStats {
	private final ByteBuffer stats;
	// Byte offsets of the native statistics fields.
	private static final int total_written = 0;
	private static final int total_lost = 8;
	private static final int total_written_direct_to_disk = 16;
	private static final int total_threadbuffer_bytes_allocated = 24;
	private static final int total_threadbuffer_bytes_freed = 32;
	private static final int num_chunks_written = 40;
	private static final int num_threadbuffers_copied = 44;
	private static final int num_threadbuffers_direct_to_disk = 48;
	private static final int num_threadbuffers_lost = 52;
	private static final int num_globalbuffers_copied = 56;
	
	public NativeJFRStats(ByteBuffer stats) {
		this.stats = stats;
	}

	@Override
	public long bytesLost() {
		return stats.getLong(total_lost);
	}

	@Override
	public long bytesWritten() {
		return stats.getLong(total_written);
	}

	@Override
	public long bytesWrittenDirectlyToDisk() {
		return stats.getLong(total_written_direct_to_disk);
	}

	@Override
	public long chunksWritten() {
		// Counts from offset 40 onward are read as ints and widened to long, so a stored negative
		// int comes back negative.
		return stats.getInt(num_chunks_written);
	}

	@Override
	public long globalBuffersCopied() {
		return stats.getInt(num_globalbuffers_copied);
	}

	@Override
	public long threadBufferBytesAllocated() {
		return stats.getLong(total_threadbuffer_bytes_allocated);
	}

	@Override
	public long threadBufferBytesReleased() {
		return stats.getLong(total_threadbuffer_bytes_freed);
	}

	@Override
	public long threadBuffersCopied() {
		return stats.getInt(num_threadbuffers_copied);
	}

	@Override
	public long threadBuffersCopiedDirectToDisk() {
		return stats.getInt(num_threadbuffers_direct_to_disk);
	}

	@Override
	public long threadBuffersLost() {
		return stats.getInt(num_threadbuffers_lost);
	}
}
