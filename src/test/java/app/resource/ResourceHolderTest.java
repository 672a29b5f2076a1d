/*
 * Checks FileModelLoader and IdentityTransformation. FileModelLoader accepts a File and wraps it
 * unchanged in a resource of class File and size 1, whatever dimensions are requested.
 * IdentityTransformation hands back the resource it receives and adds nothing to a disk cache key.
 * It also checks how the loader fails on a non-File model and on a null file.
 */
package app.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.engine.Resource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.security.MessageDigest;

import app.fileloader.FileModelLoader;

@RunWith(RobolectricTestRunner.class)
public class ResourceHolderTest {

    @Test
    public void fileLoaderWrapsEveryFileInAHolderOfSizeOne() {
        File file = new File("receipt.png");
        FileModelLoader loader = new FileModelLoader();
        // The 10x10 size request is ignored: the resource still holds the same File with size 1.
        Resource resource = loader.decode(file, 10, 10, new Options());

        assertTrue(loader.handles(file, new Options()));
        assertSame(file, resource.get());
        assertEquals(File.class, resource.getResourceClass());
        assertEquals(1, resource.getSize());
        // handles casts its model to File, so a String model fails with ClassCastException instead
        // of returning false.
        assertThrows(ClassCastException.class, () -> loader.handles("receipt.png", new Options()));
        assertThrows(NullPointerException.class, () -> loader.decode(null, 1, 1, new Options()));
    }

    @Test
    public void identityTransformationKeepsTheResourceAndTheDigest() throws Exception {
        Resource resource = new FileModelLoader().decode(new File("a"), 1, 1, new Options());
        IdentityTransformation transformation = IdentityTransformation.getInstance();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Cloning before any update gives the hash of no input, the reference for a digest left
        // untouched.
        byte[] empty = ((MessageDigest) digest.clone()).digest();

        assertSame(resource, transformation.transform(RuntimeEnvironment.getApplication(), resource, 5, 5));
        transformation.updateDiskCacheKey(digest);
        // ISO-8859-1 maps each byte to one char, so equal strings mean the two hashes match byte
        // for byte.
        assertEquals(new String(empty, "ISO-8859-1"), new String(digest.digest(), "ISO-8859-1"));
    }
}
