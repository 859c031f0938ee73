import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Build step: writes the plain resource list as the records ResourceMidlet.loadDat reads: UTF
 * name, char type, then the value. Each line of the list holds a name, a type and the value;
 * blank lines and lines starting with '#' are skipped. Strings (type s, the rest of the line) go
 * to Strings.dat, ints (i), colours (c), booleans (b) and rects (r: x y width height) to
 * Resources.dat. Usage: java ResourceEncoder.java list.txt outputDirectory
 */
public class ResourceEncoder
{
    public static void main(String[] args) throws IOException
    {
        new File(args[1]).mkdirs();
        DataOutputStream resources = new DataOutputStream(new FileOutputStream(new File(args[1], "Resources.dat")));
        DataOutputStream strings = new DataOutputStream(new FileOutputStream(new File(args[1], "Strings.dat")));
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(args[0]), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.trim().length() == 0 || line.startsWith("#")) continue;
            String[] field = line.trim().split("\\s+", 3);
            char type = field[1].charAt(0);
            DataOutputStream out = type == 's' ? strings : resources;
            out.writeUTF(field[0]);
            out.writeChar(type);
            switch (type)
            {
                case 's': out.writeUTF(field[2]); break;
                case 'b': out.writeBoolean(Boolean.parseBoolean(field[2])); break;
                case 'i': case 'c': out.writeInt(Integer.decode(field[2])); break;
                case 'r':
                    for (String value : field[2].split("\\s+")) out.writeInt(Integer.parseInt(value));
                    break;
                default: throw new IOException("Unknown type in: " + line);
            }
        }
        in.close();
        resources.close();
        strings.close();
    }
}
