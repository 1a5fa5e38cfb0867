/*
 * Checks that the filter keeps only folders with all-digit names: of 0, 10, obb and 10a, only 0
 * and 10 remain.
 */
package app.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class NumericDirFilterTest {
    @Test
    public void keepsOnlyUserIdFolders() throws Exception {
        File dir = Files.createTempDirectory("users").toFile();
        for (String name : new String[] {"0", "10", "obb", "10a"}) {
            new File(dir, name).mkdir();
        }
        String[] ids = dir.list(new NumericDirFilter());
        Arrays.sort(ids);
        assertArrayEquals(new String[] {"0", "10"}, ids);
        File plainFile = new File(dir, "0/file");
        plainFile.createNewFile();
        // With a plain file as the parent, the entry 0 under it is not a folder, so the filter
        // must refuse it.
        assertFalse(new NumericDirFilter().accept(plainFile, "0"));
    }
}
