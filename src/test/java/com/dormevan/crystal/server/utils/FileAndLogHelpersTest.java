/*
 * Unit checks of FileUtils helpers, DpsLog level parsing, Request.Builder validation,
 * RetrofitUtils dispatch, and the PackageManager constructor's failure on this platform. All files
 * are made in a TemporaryFolder that JUnit deletes after each test.
 */
package com.dormevan.crystal.server.utils;

import com.dormevan.crystal.server.net.Request;
import com.dormevan.crystal.server.net.RetrofitUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

import ch.qos.logback.classic.Level;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FileAndLogHelpersTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void typeMappingHexAndNumbers() {
        // "PICture" maps to picpage, so the lookup ignores case, and null maps to unknown.
        assertEquals(FileUtils.TYPE.picpage, FileUtils.TYPE.get("PICture"));
        assertEquals(FileUtils.TYPE.unknown, FileUtils.TYPE.get(null));
        assertEquals(FileUtils.TYPE.pic, FileUtils.getTaskSubType("a.JPG"));
        // The extension check is case-sensitive: .mp4 is accepted and .MP4 is not.
        assertFalse(FileUtils.isFileName("/x/a.MP4"));
        assertTrue(FileUtils.isFileName("/x/a.mp4"));
        // Hex output is uppercase, and for input "3c5" parsing drops the trailing odd digit and
        // yields the one byte 0x3c.
        assertEquals("FF3C", FileUtils.toHexString(new byte[]{-1, 0x3c}));
        assertArrayEquals(new byte[]{0x3c}, FileUtils.fromHexString("3c5"));
        assertEquals(12, FileUtils.str2i("12", -1));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so the default -1 is returned.
        assertEquals(-1, FileUtils.str2i("3000000000", -1));
    }

    @Test
    public void writeReadCopyHashAndClean() throws Exception {
        File a = new File(folder.getRoot(), "a.txt");
        File b = new File(folder.newFolder("sub"), "b.txt");
        assertTrue(FileUtils.write2File("abc", a.getPath()));
        assertEquals("abc", FileUtils.readFileContent(a.getPath()));
        // Reading a directory returns null rather than throwing.
        assertNull(FileUtils.readFileContent(folder.getRoot().getPath()));
        // The checksum of "abc" comes back as uppercase hex MD5.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", FileUtils.md5sum(a.getPath()));
        assertTrue(FileUtils.fileCopy(a, b));
        assertEquals("abc", FileUtils.readFileContent(b.getPath()));
        // cleanDisk keeps the listed path and deletes everything else under the root, including
        // files in subfolders.
        FileUtils.cleanDisk(folder.getRoot(), Collections.singletonList(a.getAbsolutePath()));
        assertTrue(a.exists());
        assertFalse(b.exists());
        assertTrue(FileUtils.deleteDirectory(folder.getRoot().getPath()));
    }

    @Test
    public void logLevelsAndRequestValidationAndDispatch() {
        // Blank text maps to ALL, surrounding spaces and case are ignored, and unknown text falls
        // back to DEBUG.
        assertEquals(Level.ALL, DpsLog.str2LogLevel(" "));
        assertEquals(Level.WARN, DpsLog.str2LogLevel(" warn "));
        assertEquals(Level.DEBUG, DpsLog.str2LogLevel("nonsense"));

        // The builder refuses a request with no URL, a switch to GET after a POST body was set,
        // and a PUT with a null body.
        assertThrows(IllegalArgumentException.class, () -> new Request.Builder().get().build());
        assertThrows(IllegalArgumentException.class, () -> new Request.Builder().url("http://localhost/").post("x").get().build());
        assertThrows(IllegalArgumentException.class, () -> new Request.Builder().url("http://localhost/").put(null).build());
        Request delete = new Request.Builder().url("http://localhost/").delete().header("h", "v").build();
        // toString lists url, method, tag and headers, with a null tag shown as null.
        assertEquals("{url:http://localhost/,method:DELETE,tag:null,headers:{h=v}}", delete.toString());
        // A null request returns null, while a download request returns a non-null result.
        assertNull(RetrofitUtils.getInstance().request(null, 0));
        assertTrue(RetrofitUtils.getInstance().request(new Request.Builder().url("http://localhost/").download().build(), 0) != null);
    }

    @Test
    public void platformPackageManagerWithoutHiddenInstallMethodRefusesToBuild() {
        // The constructor fails on this platform with NoSuchMethodException.
        assertThrows(NoSuchMethodException.class,
                () -> new com.dormevan.crystal.server.PackageManager(RuntimeEnvironment.getApplication()));
    }
}
