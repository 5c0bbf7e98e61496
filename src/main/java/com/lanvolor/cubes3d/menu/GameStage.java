/*
 * Lists the stages of play that tasks pass to setState.
 */
package com.lanvolor.cubes3d.menu;

enum GameStage {
    NONE,
    USING_ROCKETS,
    USING_TIME,
    BUING_ROCKETS,
    BUING_TIME,
    REPEAT_LEVEL,
    EXITING,
    SHOWING_RESULT,
    SHOWING_FINAL_RESULT;
}
