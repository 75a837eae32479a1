/*
 * Contract for building a resource object from a data stream.
 */
import java.io.DataInputStream;

public interface ResourceReader {
	public abstract ResourceReader readResource(DataInputStream datainputstream, int i);
}
