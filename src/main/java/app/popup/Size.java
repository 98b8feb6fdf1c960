/*
 * Holds a width and a height, readable only within this package.
 */
package app.popup;

public class Size {
    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    int width;
    int height;
}
