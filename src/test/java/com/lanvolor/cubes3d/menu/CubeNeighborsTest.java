package com.lanvolor.cubes3d.menu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class CubeNeighborsTest {

    /** J6: the group rule's face neighbours: symmetric, 3 for a corner and 4 for any other surface cell. */
    @Test
    public void surfaceCellsHaveSymmetricFaceNeighbours() {
        // A k-cube has k³ - (k-2)³ surface cells: 27 - 1 = 26 for k = 3, 125 - 27 = 98 for k = 5.
        int[] cells = {0, 1, 8, 26, 56, 98};
        // A 1-cube's single cell has no neighbour.
        assertEquals(0, CubeNeighbors.getNeighbors(0, 1).length);
        for (int k = 2; k <= 5; k++) {
            int corners = 0;
            for (int cell = 0; cell < cells[k]; cell++) {
                final int i = cell;
                int[] n = CubeNeighbors.getNeighbors(i, k);
                assertEquals("distinct", n.length, Arrays.stream(n).distinct().count());
                for (int j : n) {
                    assertNotEquals(i, j);
                    assertTrue(k + ": " + j + " next to " + i, Arrays.stream(CubeNeighbors.getNeighbors(j, k)).anyMatch(x -> x == i));
                }
                if (n.length == 3) {
                    corners++;
                } else {
                    assertEquals(4, n.length);
                }
            }
            // Every cube has 8 corners; for k = 2 all 8 cells are corners.
            assertEquals(8, corners);
        }
        // The level files' numbering: the front face centre (1,1,0) of kind 3 is cell 12, its
        // neighbours (0,1,0), (1,0,0), (1,2,0) and (2,1,0) are cells 3, 9, 14 and 20.
        int[] centre = CubeNeighbors.getNeighbors(12, 3).clone();
        Arrays.sort(centre);
        assertArrayEquals(new int[]{3, 9, 14, 20}, centre);
    }
}
