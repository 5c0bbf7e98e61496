/*
 * Holds one board's kind and size, a cell byte array and a list of FiveByteKey entries, tied to
 * its game.
 */
package com.lanvolor.cubes3d.menu;

import java.util.ArrayList;

class Board {
    final ArcadeGame game;
    byte kind;
    byte size;
    byte[] cells;
    ArrayList<FiveByteKey> entries;

    Board(ArcadeGame game, byte kind, byte size) {
        this.game = game;
        this.kind = kind;
        this.size = size;
        // cells gets exactly size slots; a negative size throws NegativeArraySizeException.
        this.cells = new byte[size];
        this.entries = new ArrayList<>();
    }
}
