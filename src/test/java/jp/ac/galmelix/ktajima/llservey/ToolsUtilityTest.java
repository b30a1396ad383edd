package jp.ac.galmelix.ktajima.llservey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolsUtilityTest {
    private File base;

    @Before
    public void setUp() {
        base = Fixture.reset();
    }

    /** setting.xml written by saveSettingXML reads back whole, escaped text included. */
    @Test
    public void surveysSurviveARestart() {
        SurveyData pond = new SurveyData("pond", new HashMap<String, ArrayList<String>>(), "Pond", "north side");
        pond.setTagData("kind", "A&B <x>");
        pond.setTagData("kind", "plain");
        pond.setTagData("size", "large");
        ToolsUtility.dataSetting.put("pond", pond);
        ToolsUtility.dataSetting.put("hill", new SurveyData("hill"));
        ToolsUtility.saveSettingXML();

        HashMap<String, SurveyData> read = ToolsUtility.getSettingData();
        assertEquals(2, read.size());
        SurveyData pondRead = read.get("pond");
        assertEquals("Pond", pondRead.getSurveyTitle());
        assertEquals("north side", pondRead.getMemo());
        assertEquals(Arrays.asList("A&B <x>", "plain"), pondRead.getTagElements().get("kind"));
        assertEquals(Arrays.asList("large"), pondRead.getTagElements().get("size"));
        assertTrue(read.get("hill").getTagElements().isEmpty());
    }

    /** A missing or broken setting.xml gives an empty map that can be added to. */
    @Test
    public void missingOrBrokenSettingsGiveAnEmptyMap() throws Exception {
        assertTrue(ToolsUtility.getSettingData().isEmpty());
        Files.write(new File(base, "setting.xml").toPath(), "not <xml".getBytes(StandardCharsets.UTF_8));
        HashMap<String, SurveyData> read = ToolsUtility.getSettingData();
        assertTrue(read.isEmpty());
        read.put("x", new SurveyData("x"));
    }

    /** openDataList skips lines it can't read and keeps the good ones. */
    @Test
    public void unreadableDataListLinesAreSkipped() throws Exception {
        ToolsUtility.startSurvey("dune");
        Location location = new Location("gps");
        location.setLatitude(1.5);
        String good = new DataListElement("dune", "a.jpg", new Date(), location, "t1").toString(1);
        Files.write(new File(base, "dune/datalist.txt").toPath(), Arrays.asList(
                good, "2,dune,b.jpg,2026-01-01 00:00:00,1.0,2.0,3.0",
                "3,dune,c.jpg,2026-01-01 00:00:00,north,2.0,3.0,t1", "4,dune,d.jpg,yesterday,1.0,2.0,3.0,t1"),
                StandardCharsets.UTF_8);
        List<DataListElement> read = ToolsUtility.openDataList("dune");
        assertEquals(1, read.size());
        assertEquals(good, read.get(0).toString(1));
    }

    /** The image helpers on a real JPEG give the sizes and bytes their comments state. */
    @Test
    public void imageHelpersWorkOnARealJpeg() throws Exception {
        File file = new File(base, "p.jpg");
        byte[] jpeg = Fixture.jpeg(400, 300);
        Files.write(file.toPath(), jpeg);
        byte[] read = ToolsUtility.readFile(file);
        assertArrayEquals(jpeg, read);
        Bitmap image = ToolsUtility.openImageFromByteArray(read);
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());

        Bitmap square = ToolsUtility.makeSquare(image);
        assertEquals(300, square.getWidth());
        assertEquals(300, square.getHeight());
        Bitmap small = ToolsUtility.reduce(image, 40, 20);
        assertEquals(40, small.getWidth());
        assertEquals(20, small.getHeight());
        Bitmap tilted = ToolsUtility.tilt(image, 90);
        assertEquals(300, tilted.getWidth());
        assertEquals(400, tilted.getHeight());
    }

    /** Reading a tag list or a picture leaves no file open. */
    @Test
    public void readersCloseTheirFiles() throws Exception {
        ToolsUtility.startSurvey("dune");
        File tags = new File(base, "dune/t1.txt");
        Files.write(tags.toPath(), Arrays.asList("color\tred"));
        assertEquals("red", ToolsUtility.openTagListFile("t1").get("color"));
        File picture = new File(base, "dune/p.jpg");
        Files.write(picture.toPath(), new byte[] {1, 2});
        assertArrayEquals(new byte[] {1, 2}, ToolsUtility.readFile(picture));
        assertFalse(isOpen(tags));
        assertFalse(isOpen(picture));
    }

    private static boolean isOpen(File file) throws IOException {
        Path real = file.toPath().toRealPath();
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                try {
                    if (Files.readSymbolicLink(descriptor).equals(real)) return true;
                } catch (IOException closedMeanwhile) {
                    // the stream's own descriptor, or one closed by another thread
                }
            }
        }
        return false;
    }
}
