/*
 * Loads a list of strings from a resource stream: a signed count byte followed by that many UTF
 * strings, exposed through getTexts.
 */
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

public final class TextResource implements ResourceReader {
    private String[] texts;

    public final ResourceReader readResource(DataInputStream stream, int id) {
        TextResource resource = null;

        try {
            resource = new TextResource();
            DataInput input = stream;
            byte count;
            // The count is a signed byte, so a count of zero or less, including byte values of 128
            // or more, leaves texts null and prints an error.
            if ((count = input.readByte()) > 0) {
                try {
                    resource.texts = new String[count];

                    for (int index = 0; index < count; ++index) {
                        resource.texts[index] = input.readUTF();
                    }
                } catch (Exception e) {
                    System.out.println("TextResource loadFromStream exception:");
                    e.printStackTrace();
                }
            } else {
                System.out.println("TextResource loadFromStream error: text num is zero.");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return resource;
    }

    public final String[] getTexts() {
        return this.texts;
    }
}
