/*
 * Reads big-endian primitive values in sequence from a slice of a byte array through a
 * DataInputStream built by wrap, the only way to get an instance since the constructor is private.
 * Each read advances the one shared stream position, so the order of calls decides which bytes
 * each value takes. Running out of bytes surfaces as an EOFException thrown unchecked, while any
 * other IOException yields false or zero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class ByteReader {

	private ByteReader() {
	}

	boolean valid;
	int limit;
	int offset;
	byte[] data;
	private DataInputStream stream;

	public static ByteReader wrap(byte[] data, int offset, int limit) {
		ByteReader reader = new ByteReader();
		// The stream covers limit bytes starting at offset, so limit is a length: offset 4 with
		// limit 10 reads bytes 4 to 13.
		ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, limit);
		reader.stream = new DataInputStream(stream);
		reader.data = data;
		reader.limit = limit;
		reader.offset = offset;
		reader.valid = true;
		return reader;
	}

	public final int getLimit() {
		if (valid)
			return limit;
		else {
			return ((ByteArrayOutputStream) null).size();
		}
	}

	public final boolean readBoolean() {
		try {
			try {
				return stream.readBoolean();
			} catch (EOFException e) {
				throw e;
			} catch (IOException e) {
				return false;
			}
		} catch (Throwable thrown) {
			// Only the EOFException rethrown above reaches here, and rethrow passes it on without
			// a checked declaration.
			throw rethrow(thrown);
		}
	}

	public final byte readByte() {
		try {
			try {
				return stream.readByte();
			} catch (EOFException e) {
				throw e;
			} catch (IOException e) {
				return 0;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final int readUnsignedByte() {
		try {
			try {
				return stream.readUnsignedByte();
			} catch (EOFException e) {
				throw e;
			} catch (IOException e) {
				return 0;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final short readShort() {
		try {
			try {
				return stream.readShort();
			} catch (EOFException e) {
				throw e;
			} catch (IOException e) {
				return 0;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public final int readInt() {
		try {
			try {
				return stream.readInt();
			} catch (EOFException e) {
				throw e;
			} catch (IOException e) {
				return 0;
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// At each call site T is inferred as RuntimeException, so the cast does nothing at run
		// time and the exception keeps its own type.
		throw (T) thrown;
	}
}
