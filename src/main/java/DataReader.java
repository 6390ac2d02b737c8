/*
 * Declares primitive reads that throw EOFException when the data runs out, plus a size query.
 */
import java.io.EOFException;

/**
 * Reads primitive values from binary data.
 */
public interface DataReader {
    boolean readBoolean() throws EOFException;

    byte readByte() throws EOFException;

    int readUnsignedByte() throws EOFException;

    short readShort() throws EOFException;

    int readInt() throws EOFException;

    int getSize();
}
