/*
 * Gives the app a per-installation identifier, generated once and then reused. On the first call,
 * a random UUID is written to a file named INSTALLATION in the app's files directory if that file
 * is absent. The file is then read back and cached in a static field. The getter is synchronized,
 * so concurrent first calls create and read the file once.
 */
package cn.fenvolin.rpg.anheijianxia;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationIdStore {
    static {
        "0123456789abcdef".toCharArray();
    }

    private static String installationId =
            null;

    public static synchronized String getInstallationId(Context context) {
        if ((installationId ==
                null)) {


            File installationFile =
                    (new File(context.getFilesDir(), INSTALLATION));
            try {
                if ((!installationFile.exists())) writeIdFile(installationFile);
                installationId = readIdFile(installationFile);
            } catch (Exception e) {
                // Any I/O failure becomes an unchecked exception, and because the cache is
                // assigned only after a successful read, the next call tries again.
                throw new RuntimeException((e));
            }
        }
        return installationId;
    }

    private static String readIdFile(File installationFile) throws IOException {
        RandomAccessFile f = (new RandomAccessFile(installationFile, "r"));


        // The buffer is sized to the file's length, so the id is the whole file text, decoded with
        // the platform default charset.
        byte[] bytes =
                new byte[(int) f.length()];


        f.readFully(bytes);
        f.close();
        return (new String(bytes));
    }

    private static void writeIdFile(File installationFile) throws IOException {
        FileOutputStream out =
                (new FileOutputStream(installationFile));
        String id = UUID.randomUUID().toString();


        out.write(id.getBytes());
        out.close();
    }

    private static final String INSTALLATION = "INSTALLATION";
}
