import java.io.DataInputStream;
import java.io.IOException;

// Reads the level file's blocks: an int length, then that many bytes or chars.
public class ResourceReader {
  public static byte[] readBytes(DataInputStream stream) throws IOException {
    byte[] bytes = new byte[stream.readInt()];
    stream.readFully(bytes);
    return bytes;
  }

  public static char[] readChars(DataInputStream stream) throws IOException {
    char[] chars = new char[stream.readInt()];
    for (int i = 0; i < chars.length; i++) {
      chars[i] = stream.readChar();
    }
    return chars;
  }
}
