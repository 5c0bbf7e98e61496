/*
 * Three-state visibility stored on each OctreeNode, which starts as NOT_VISIBLE.
 */
package com.lanvolor.b.spatial;

public enum Visibility
{
    NOT_VISIBLE,
    FULLY_VISIBLE,
    PARTLY_VISIBLE
}
