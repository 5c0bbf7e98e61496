package com.lanvolor.cubes3d.menu;

/**
 * Face neighbours of the cells of a level cube. For kind k >= 2 the cells are the surface cells of
 * the k x k x k cube (a coordinate equal to 0 or k-1), numbered in loop order x, then y, then z,
 * each 0..k-1, counting only surface cells; the level files use the same numbering. Kind 1 is the
 * single cell 0.
 */
class CubeNeighbors {
	// One table per kind; the levels use kinds 1 to 5.
	private static final int[][][] tables = new int[6][][];

	/**
	 * Returns the indices of the surface cells that differ from the given cell by 1 on exactly one
	 * axis.
	 */
	static int[] getNeighbors(int cellIndex, int kind) {
		int[][] table;
		// Locking tables stops two threads from building one kind at once. Each table is built
		// once and then reused.
		synchronized (tables) {
			table = tables[kind];
			if (table == null) {
				table = buildTable(kind);
				tables[kind] = table;
			}
		}
		// kind must be 1 to 5, and cellIndex must be below the surface cell count 6k^2 - 12k + 8
		// for k >= 2, e.g. 26 for k = 3.
		return table[cellIndex];
	}

	private static int[][] buildTable(int k) {
		// index[x][y][z] is the cell number, or -1 for an inner cell.
		int[][][] index = new int[k][k][k];
		int count = 0;
		for (int x = 0; x < k; x++) {
			for (int y = 0; y < k; y++) {
				for (int z = 0; z < k; z++) {
					// For k = 1 the single cell is surface (0 == k-1) and gets no neighbours.
					if (isSurface(x, k) || isSurface(y, k) || isSurface(z, k)) {
						index[x][y][z] = count++;
					} else {
						index[x][y][z] = -1;
					}
				}
			}
		}
		int[][] table = new int[count][];
		// Scratch for at most six neighbours, one per direction; each result is copied out at its
		// exact length.
		int[] found = new int[6];
		for (int x = 0; x < k; x++) {
			for (int y = 0; y < k; y++) {
				for (int z = 0; z < k; z++) {
					int cell = index[x][y][z];
					if (cell < 0) {
						continue;
					}
					int n = 0;
					n = add(index, k, x - 1, y, z, found, n);
					n = add(index, k, x + 1, y, z, found, n);
					n = add(index, k, x, y - 1, z, found, n);
					n = add(index, k, x, y + 1, z, found, n);
					n = add(index, k, x, y, z - 1, found, n);
					n = add(index, k, x, y, z + 1, found, n);
					int[] neighbors = new int[n];
					System.arraycopy(found, 0, neighbors, 0, n);
					table[cell] = neighbors;
				}
			}
		}
		return table;
	}

	private static boolean isSurface(int c, int k) {
		return c == 0 || c == k - 1;
	}

	private static int add(int[][][] index, int k, int x, int y, int z, int[] found, int n) {
		// Inner cells (-1) are skipped, so neighbours are always surface cells.
		if (x < 0 || y < 0 || z < 0 || x >= k || y >= k || z >= k || index[x][y][z] < 0) {
			return n;
		}
		found[n] = index[x][y][z];
		return n + 1;
	}
}
