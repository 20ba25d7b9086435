/*
 * Runs the face engine end to end on a synthetic frame and prints each result. It copies the
 * bundled models into a temporary folder and initialises, then detects the two test faces and
 * stores the first face's feature under a name. It then labels every face of the same frame from
 * memory. The frame, the face slots and the sizes come from FaceCheckTest.
 */
package com.velvilix.checkface.faceCheck;

import static com.velvilix.checkface.faceCheck.FaceCheckTest.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The example: deploys the models, asks HZ_Init, then finds two faces, remembers the first and
 * names the faces of the frame. Run by: mvn -q test -Dtest=FaceCheckExample
 */
@RunWith(RobolectricTestRunner.class)
public class FaceCheckExample {
    @Test
    public void run() throws Exception {
        FaceCheck fc = FaceCheck.getExample();
        File root = Files.createTempDirectory("checkface").toFile();
        File models = new File(root, "models");
        fc.HZ_createDir(models.getPath(), new File(root, "data").getPath(), RuntimeEnvironment.getApplication());
        System.out.println("deployed into " + models + ": " + Arrays.toString(models.list()));
        // Initialisation may return -1, but the run carries on, since in the tests the memory
        // calls still work after a refused init.
        int init = fc.HZ_Init(models.getPath(), models.getPath(), 640, 480, root.getPath(), 1);
        System.out.println("HZ_Init: " + init + (init == -1 ? " (refused: no licence)" : ""));

        byte[] frame = frame(true, true);
        THFI_FacePos[] pos = faces(5);
        int n = fc.HZ_CheckFace((short) 0, frame, W, H, 5, pos, 0, 0);
        for (int i = 0; i < n; i++) {
            RECT r = pos[i].rcFace;
            System.out.println("face " + i + ": left " + r.left + ", top " + r.top + ", right " + r.right + ", bottom " + r.bottom);
        }
        byte[] feature = new byte[fc.HZ_GetFeaturesSize()];
        // pos[0] holds the leftmost face, A, because detection orders faces left to right.
        fc.HZ_GetFeatures(frame, W, H, 1, pos[0], feature);
        fc.HZ_AddToMemory(feature, "ann");
        String[] names = new String[n];
        // At threshold 0.8, A matches ann exactly, while B scores about 0.755 against it and stays
        // null.
        fc.HZ_CheckFeatureLiveAll(frame, W, H, 0, 0, names, 0.8f, 100);
        System.out.println("HZ_CheckFeatureLiveAll names: " + Arrays.toString(names));
    }
}
