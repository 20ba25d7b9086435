/*
 * Checks the face engine against frames whose faces are known exactly, so each box, feature byte,
 * score and distance can be worked out by hand. Helpers build the frames and the empty face slots,
 * and features() runs detection then extraction to give reference features for A and B. The engine
 * is one shared instance, so the memory tests call HZ_Release first to start empty.
 */
package com.velvilix.checkface.faceCheck;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * Tests of FaceCheck on grey frames with face A (columns 2-11, rows 3-14, all 255) and
 * face B (columns 20-31, rows 5-16, upper half 255, lower half 130).
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCheckTest {
    static final int W = 40, H = 20;
    /**
     * getExample returns the same object each time, so memory stored by one test is still there in
     * the next unless released.
     */
    final FaceCheck fc = FaceCheck.getExample();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The background stays 0 and A and B never overlap, so each face can be switched on alone. B's
     * rows 5-10 are 255 and rows 11-16 are 130, which gives two halves of 6 rows each.
     */
    static byte[] frame(boolean a, boolean b) {
        byte[] img = new byte[W * H];
        for (int y = 0; y < H; y++) {
            for (int x = 0; x < W; x++) {
                if (a && x >= 2 && x < 12 && y >= 3 && y < 15) img[y * W + x] = (byte) 255;
                if (b && x >= 20 && x < 32 && y >= 5 && y < 17) img[y * W + x] = (byte) (y < 11 ? 255 : 130);
            }
        }
        return img;
    }

    static THFI_FacePos[] faces(int n) {
        THFI_FacePos[] pos = new THFI_FacePos[n];
        for (int i = 0; i < n; i++) pos[i] = new THFI_FacePos();
        return pos;
    }

    static void assertBox(RECT r, int... box) {
        assertArrayEquals(box, new int[]{r.left, r.top, r.right, r.bottom});
    }

    /** The features of A and B, in that order. */
    byte[][] features() {
        // With a maximum of 2, detection fills pos[0] with A and pos[1] with B, left to right.
        THFI_FacePos[] pos = faces(2);
        fc.HZ_CheckFace((short) 0, frame(true, true), W, H, 2, pos, 0, 0);
        byte[][] f = new byte[2][fc.HZ_GetFeaturesSize()];
        for (int i = 0; i < 2; i++) assertEquals(1, fc.HZ_GetFeatures(frame(true, true), W, H, 1, pos[i], f[i]));
        return f;
    }

    @Test
    public void loadsEngineOnce() {
        assertSame(fc, FaceCheck.getExample());
    }

    @Test
    public void deploysModelsAndWaitsOnEveryCall() throws Exception {
        File root = tmp.getRoot();
        File[] read = {new File(root, "models"), tmp.newFolder("second")};
        File[] write = {new File(root, "out/write"), new File(root, "write2")};
        for (int i = 0; i < 2; i++) {
            // The first write path is nested and does not exist yet. After each call, every file
            // in stubs/assets must appear byte for byte in the read folder.
            fc.HZ_createDir(read[i].getPath(), write[i].getPath(), RuntimeEnvironment.getApplication());
            for (String m : new File("stubs/assets").list()) {
                assertArrayEquals(m, Files.readAllBytes(new File("stubs/assets", m).toPath()),
                        Files.readAllBytes(new File(read[i], m).toPath()));
            }
            assertTrue(write[i].isDirectory());
        }
    }

    @Test
    public void initRefusesAndReleaseForgetsMemory() {
        // Init is expected to refuse with -1, yet the memory calls that follow still work.
        assertEquals(-1, fc.HZ_Init(tmp.getRoot().getPath(), "", W, H, tmp.getRoot().getPath(), 1));
        byte[][] f = features();
        assertEquals(0, fc.HZ_AddToMemory(f[0], "ann"));
        fc.HZ_Release();
        // After release the stored ann is gone, and writing a name fails with -1.
        assertNull(fc.HZ_MakeCompare(f[0], 0.9f));
        assertEquals(-1, fc.HZ_WriteToMemory("bob"));
    }

    @Test
    public void checkFaceFindsFacesLeftToRightUpToMaximum() {
        THFI_FacePos[] pos = faces(3);
        assertEquals(2, fc.HZ_CheckFace((short) 0, frame(true, true), W, H, 5, pos, 0, 0));
        assertBox(pos[0].rcFace, 2, 3, 12, 15);
        assertBox(pos[1].rcFace, 20, 5, 32, 17);
        // The limit comes from the maximum argument, 1, not from the slot array's length of 3.
        assertEquals(1, fc.HZ_CheckFace((short) 0, frame(true, true), W, H, 1, faces(3), 0, 0));
        assertEquals(0, fc.HZ_CheckFace((short) 0, frame(false, false), W, H, 5, pos, 0, 0));
    }

    @Test
    public void checkFaceDrawFillsRects() {
        RECT[] rects = {new RECT()};
        assertEquals(1, fc.HZ_CheckFaceDraw((short) 0, frame(true, true), W, H, rects, 5, 0, 0, 0));
        assertBox(rects[0], 2, 3, 12, 15);
    }

    @Test
    public void featuresAreGridMeansOfTheBox() {
        assertEquals(64, fc.HZ_GetFeaturesSize());
        byte[][] f = features();
        for (int i = 0; i < 64; i++) {
            assertEquals(-1, f[0][i]);
            // B's upper 6 rows are 255, so the first 32 of the 64 values read -1 as a byte and the
            // last 32 read 130.
            assertEquals(i < 32 ? -1 : (byte) 130, f[1][i]);
        }
        THFI_FacePos[] pos = faces(1);
        // An unfilled slot holds no face, so extraction returns 0. After detection fills the slot,
        // a 63-byte buffer, one short of 64, still gives 0.
        assertEquals(0, fc.HZ_GetFeatures(frame(true, false), W, H, 1, pos[0], new byte[64]));
        fc.HZ_CheckFace((short) 0, frame(true, false), W, H, 1, pos, 0, 0);
        assertEquals(0, fc.HZ_GetFeatures(frame(true, false), W, H, 1, pos[0], new byte[63]));
    }

    @Test
    public void compareScoresSimilarity() {
        byte[][] f = features();
        assertEquals(1f, fc.HZ_FaceCompare(f[0], f[0].clone()), 1e-6);
        // A is 255 in all 64 cells and B differs by 125 in 32 of them, so the score is 1 -
        // 4000/16320, about 0.755.
        assertEquals(1 - 32 * 125 / (255f * 64), fc.HZ_FaceCompare(f[0], f[1]), 1e-6);
    }

    @Test
    public void twoCameraLivenessGivesOverlapOfBoxes() {
        THFI_FacePos a = new THFI_FacePos(), b = new THFI_FacePos();
        float[] flag = new float[1];
        // With A in one camera and B in the other the boxes do not overlap, giving flag 0. With A
        // in both the boxes are identical, giving flag 1. With no face in the second frame the
        // call returns -1.
        assertEquals(0, fc.HZ_CheckFaceLive((short) 0, frame(true, false), frame(false, true), W, H, a, b, W, flag));
        assertBox(a.rcFace, 2, 3, 12, 15);
        assertBox(b.rcFace, 20, 5, 32, 17);
        assertEquals(0f, flag[0], 1e-6);
        assertEquals(0, fc.HZ_CheckFaceLive((short) 0, frame(true, true), frame(true, false), W, H, a, b, W, flag));
        assertEquals(1f, flag[0], 1e-6);
        assertEquals(-1, fc.HZ_CheckFaceLive((short) 0, frame(true, false), frame(false, false), W, H, a, b, W, flag));
    }

    @Test
    public void oneCameraLivenessGivesDistance() {
        THFI_FacePos a = new THFI_FacePos();
        float[] distance = new float[1];
        assertEquals(0, fc.HZ_CheckFaceLive((short) 0, frame(false, true), W, H, a, 60, H, distance));
        assertBox(a.rcFace, 20, 5, 32, 17);
        // 60 divided by the 12-pixel side of B's box gives 5.
        assertEquals(5f, distance[0], 1e-6);
        assertEquals(-1, fc.HZ_CheckFaceLive((short) 0, frame(false, false), W, H, a, 60, H, distance));
    }

    @Test
    public void memoryStoresRemovesAndSwitchesBlocks() {
        fc.HZ_Release();
        byte[][] f = features();
        assertEquals(0, fc.HZ_AddToMemory(f[0], "ann"));
        assertEquals(0, fc.HZ_WriteToMemory("bob"));
        assertEquals("ann", fc.HZ_MakeCompare(f[0], 0.9f));
        // ann also clears 0.7 for f[1], at about 0.755, yet the result expected is bob.
        assertEquals("bob", fc.HZ_MakeCompare(f[1], 0.7f));
        assertEquals(0, fc.HZ_RemoveFromMemory("bob"));
        assertEquals(-1, fc.HZ_RemoveFromMemory("bob"));
        // Only ann remains, and its 0.755 score for f[1] is below 0.9.
        assertNull(fc.HZ_MakeCompare(f[1], 0.9f));
        assertEquals(0, fc.HZ_SelectMemory());
        // After switching blocks, no name is found even at 0.5.
        assertNull(fc.HZ_MakeCompare(f[0], 0.5f));
        fc.HZ_SelectMemory();
        fc.HZ_ClearMemory();
        assertNull(fc.HZ_MakeCompare(f[0], 0.5f));
    }

    @Test
    public void liveAllNamesEveryFace() {
        fc.HZ_Release();
        assertEquals(0, fc.HZ_AddToMemory(features()[0], "ann"));
        String[] names = new String[3];
        assertEquals(0, fc.HZ_CheckFeatureLiveAll(frame(true, true), W, H, 0, 0, names, 0.9f, 100));
        // A matches ann. B scores about 0.755, below 0.9, so it stays null, and the spare third
        // slot stays null too.
        assertArrayEquals(new String[]{"ann", null, null}, names);
        names = new String[]{"x", "y"};
        assertEquals(0, fc.HZ_CheckFeatureLiveAll_HM(frame(false, true), W, H, 0, 0, names, 0.9f, 1, 0));
        // Only B is in the frame and it is unmatched, so slot 0 becomes null and slot 1 keeps y.
        assertArrayEquals(new String[]{null, "y"}, names);
        names = new String[]{"x", "y"};
        assertEquals(0, fc.HZ_CheckFeatureLiveAll_FPS(frame(true, true), W, H, 0, 0, names, 0.9f, 1));
        // With both faces present but the last argument 1, only slot 0 is written, with ann.
        assertArrayEquals(new String[]{"ann", "y"}, names);
        assertEquals(-1, fc.HZ_CheckFeatureLiveAll(frame(false, false), W, H, 0, 0, names, 0.9f, 100));
    }

    @Test
    public void irAllNeedsAFaceInTheIrFrame() {
        fc.HZ_Release();
        assertEquals(0, fc.HZ_AddToMemory(features()[1], "bob"));
        String[] names = new String[2];
        assertEquals(0, fc.HZ_CheckFeatureLiveIRAll(frame(true, true), frame(true, false), W, W, H, H, names, 0.9f, 2));
        // bob is stored as B's feature, so A scores about 0.755 and stays null while B is named.
        assertArrayEquals(new String[]{null, "bob"}, names);
        names = new String[]{"x", "y"};
        assertEquals(-1, fc.HZ_CheckFeatureLiveIRAll(frame(true, true), frame(false, false), W, W, H, H, names, 0.9f, 2));
        // With no face in the IR frame, the call returns -1 and leaves names untouched.
        assertArrayEquals(new String[]{"x", "y"}, names);
    }
}
