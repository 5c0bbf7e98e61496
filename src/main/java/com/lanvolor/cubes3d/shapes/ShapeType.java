/*
 * Tags each BaseShape with its kind. The enum is package-private, so only this package can name
 * it.
 */
package com.lanvolor.cubes3d.shapes;

enum ShapeType{
    BOX,
    BUNNY,
    CAPED_CONE,
    CAPED_CYLINDER,
    CAPED_DOM,
    CONE,
    CYLINDER,
    DOM,
    ELIPSOID,
    HOLE_ELIPSOID,
    LIGHT,
    MESH,
    XYImposter,
    XZImposter,
    SKYBOX
}
