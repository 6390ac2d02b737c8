/*
 * Reads big-endian primitives from a slice of a byte array through a DataInputStream. Each read
 * passes an EOFException on to the caller and turns any other IOException into false or 0. As a
 * result, callers only ever have to handle the end of data.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class StreamReader
    implements DataReader
{
    private boolean fromBytes;
    private int size;
    private int offset;
    private DataInputStream input;
    private byte data[];
    private ByteArrayOutputStream output;

    private StreamReader()
    {
    }

    /**
     * The stream starts at offset and stops after size bytes, so reading past offset + size raises
     * EOFException even if the array is longer. ByteArrayInputStream does not copy the array.
     */
    public static StreamReader wrap(byte[] data, int offset, int size)
    {
        StreamReader reader = new StreamReader();
        ByteArrayInputStream stream = new ByteArrayInputStream(data, offset, size);
        reader.input = new DataInputStream(stream);
        reader.data = data;
        reader.size = size;
        reader.offset = offset;
        reader.fromBytes = true;
        return reader;
    }

    /**
     * For a wrapped array this is the slice length, not the number of bytes still unread.
     */
    public int getSize()
    {
        if(fromBytes)
            return size;
        else
            return output.size();
    }

    public boolean readBoolean()
        throws EOFException
    {
        try
        {
            // Any nonzero byte reads as true.
            return input.readBoolean();
        }
        catch(EOFException e)
        {
            throw e;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    public byte readByte()
        throws EOFException
    {
        try
        {
            return input.readByte();
        }
        catch(EOFException e)
        {
            throw e;
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    public int readUnsignedByte()
        throws EOFException
    {
        try
        {
            return input.readUnsignedByte();
        }
        catch(EOFException e)
        {
            throw e;
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    /**
     * Reads two bytes, high byte first, as a signed value: 0xFF 0xFE gives -2.
     */
    public short readShort()
        throws EOFException
    {
        try
        {
            return input.readShort();
        }
        catch(EOFException e)
        {
            throw e;
        }
        catch(IOException e)
        {
            return 0;
        }
    }

    public int readInt()
        throws EOFException
    {
        try
        {
            return input.readInt();
        }
        catch(EOFException e)
        {
            throw e;
        }
        catch(IOException e)
        {
            return 0;
        }
    }
}
