/*
 * Checks FileCopy.copy with real files in a temporary folder. Copying into an existing folder
 * keeps the file name, and copying to a path whose parent folders are missing creates them. A
 * second copy onto an existing target leaves it unchanged, and a missing source throws
 * IOException.
 */
package com.prilaro.tool.encrypt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests FileCopy.
 */
public class FileCopyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A copy into a folder and into missing parent folders; an existing target stays untouched; a missing source throws. */
    @Test
    public void copiesAndLeavesExistingTarget() throws Exception {
        File src = folder.newFile("a.txt");
        Files.writeString(src.toPath(), "one");
        File backup = folder.newFolder("backup");
        FileCopy.copy(src.getPath(), backup.getPath());
        assertEquals("one", Files.readString(new File(backup, "a.txt").toPath()));

        File nested = new File(folder.getRoot(), "x/y/b.txt");
        FileCopy.copy(src.getPath(), nested.getPath());
        // The source is changed to two before the second copy, so reading one afterwards proves
        // that the existing target was not overwritten.
        Files.writeString(src.toPath(), "two");
        FileCopy.copy(src.getPath(), nested.getPath());
        assertEquals("one", Files.readString(nested.toPath()));
        assertThrows(IOException.class, () -> FileCopy.copy(new File(folder.getRoot(), "none").getPath(), nested.getPath()));
    }
}
