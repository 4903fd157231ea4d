/*
 * Tests image and icon lookups against real folders built in a JUnit temporary folder. Each
 * folder-reading test first points the variables it needs (IMG.001, IMG.003, K09_IMG and so on) at
 * its folders through UIVariableManager, then reads back paths, images or the folder index.
 * UIVariableManager values and the utility's index are static, so a test only counts on values it
 * has just set.
 */
package Telbetix.smeui.uiutilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.filesystemcache.Node;
import Telbetix.smeui.uiimage.producer.FunctionImageProducer;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Image folders and their indexes, and web-object image URLs.
 */
public class TelbetixImageUtilityTest {

    /**
     * TemporaryFolder makes fresh folders for each test and deletes them afterwards, so tests
     * never see each other's image files.
     */
    @Rule
    public TemporaryFolder iTmp = new TemporaryFolder();

    @SuppressWarnings("unchecked")
    private static Node<File> index001() throws Exception {
        // Reads the private static array IMAGE_DIRS_LIST_IDX by reflection; the test treats slot 2
        // as the index of IMG.001. Renaming the field breaks this with NoSuchFieldException.
        Field vField = TelbetixImageUtility.class.getDeclaredField("IMAGE_DIRS_LIST_IDX");
        vField.setAccessible(true);
        return ((Node<File>[]) vField.get(null))[2];
    }

    @Test
    public void img001IsIndexedAndReindexedWhenItChanges() throws Exception {
        File vFirst = iTmp.newFolder("img1");
        File vSecond = iTmp.newFolder("img2");
        new File(vSecond, "CN").mkdirs();
        UIVariableManager.setVarValue("IMG.001", vFirst.getAbsolutePath());
        TelbetixImageUtility.refreshIMG001();
        assertNotNull(index001());
        // The index keeps the canonical folder, so the expected value must be canonical too; a
        // plain absolute path would differ wherever the temporary folder lies behind a symbolic
        // link.
        assertEquals(vFirst.getCanonicalFile(), index001().getData());
        // No refresh call follows, so setting the variable alone must rebuild the index.
        UIVariableManager.setVarValue("IMG.001", vSecond.getAbsolutePath());
        assertEquals(vSecond.getCanonicalFile(), index001().getData());
        // vSecond holds only the CN folder made above, so its index has exactly one child.
        assertEquals(1, index001().getChildren().size());
    }

    @Test
    public void webObjectKeepsItsHttpsAddress() {
        assertEquals("https://example.org/logo.png", TelbetixImageUtility.getImageUrl("IN", "WEB", "https://example.org/logo.png", ""));
        assertEquals("http://example.org/logo.png", TelbetixImageUtility.getImageUrl("IN", "WEB", "example.org/logo.png", ""));
    }

    /**
     * Writes a black square PNG of aSize pixels, creating missing parent folders. Tests give
     * different sizes so the width shows which file was loaded.
     */
    private static File png(File aDir, String aPath, int aSize) throws Exception {
        File vFile = new File(aDir, aPath);
        vFile.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(aSize, aSize, BufferedImage.TYPE_INT_RGB), "png", vFile);
        return vFile;
    }

    @Test
    public void functionComponentWithoutImageGetsTheComponentDefault() throws Exception {
        File vDir = iTmp.newFolder("img3");
        // With the component's own image at J1/FUN/PIE.png, width 5 proves the producer loaded it
        // for "F(PIE;X1;LIS)".
        png(vDir, "J1/FUN/PIE.png", 5);
        UIVariableManager.setVarValue("K09_IMG", "NO");
        UIVariableManager.setVarValue("IMG.003", vDir.getAbsolutePath());
        FunctionImageProducer vProducer = new FunctionImageProducer();
        vProducer.setOggetto(new Oggetto("J1", "FUN", "F(PIE;X1;LIS)", ""));
        Image vImg = vProducer.getImage();
        assertNotNull(vImg);
        assertEquals(5, vImg.getWidth(null));
    }

    @Test
    public void objectWithoutCodeFallsBackToItsTypeImage() throws Exception {
        File vDir = iTmp.newFolder("img4");
        File vImg = png(vDir, "OG/V3/F.ABCD.png", 3);
        UIVariableManager.setVarValue("K09_IMG", "NO");
        // All four folder variables name the same folder, so the file is found whichever of them
        // the lookup reads.
        for (String vVar : new String[] { "IMG.STD", "IMG.001", "IMG.002", "IMG.003" })
            UIVariableManager.setVarValue(vVar, vDir.getAbsolutePath());
        // With a null code the lookup falls back to OG/V3/F.ABCD.png, the file for type V3 and
        // parameter F.ABCD.
        assertEquals(vImg.getAbsolutePath(), new File(TelbetixImageUtility.getImageUrl("V3", "F.ABCD", null, "")).getAbsolutePath());
    }

    @Test
    public void iconIsLookedUpByTypeParameterAndCode() throws Exception {
        File vDir = iTmp.newFolder("ico");
        File vIcon = png(vDir, "CN/CLI/000470.png", 3);
        // Both the code's own icon and default.png exist, so the assertion proves the
        // code-specific file wins.
        png(vDir, "CN/CLI/default.png", 3);
        TelbetixIconUtility.initIconPath(vDir.getAbsolutePath());
        assertEquals(vIcon.getAbsolutePath(), new File(TelbetixIconUtility.getIconUrl("CN", "CLI", "000470", "")).getAbsolutePath());
    }
}
