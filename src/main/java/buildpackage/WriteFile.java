/*
 * Keeps the path of one text file and writes it in UTF-8 through java.nio. createNewFile makes the
 * parent folders and leaves the file empty, and each later setFileDataAppend call adds one line.
 */
package buildpackage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

/**
 * A text file that is emptied by createNewFile and then written one line at a time.
 */
public class WriteFile {

    private Path path;

    public WriteFile(String fileName) {
        path = Paths.get(fileName);
    }

    public void createNewFile() {
        try {
            Files.createDirectories(path.getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Together with CREATE, this makes a missing file and empties one left by an earlier run.
        write("", StandardOpenOption.TRUNCATE_EXISTING);
    }

    public void setFileDataAppend(String line) {
        // The file is opened and closed on each call, and the line ends with the platform's
        // separator.
        write(line + System.lineSeparator(), StandardOpenOption.APPEND);
    }

    private void write(String text, StandardOpenOption option) {
        try {
            Files.writeString(path, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, option);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
